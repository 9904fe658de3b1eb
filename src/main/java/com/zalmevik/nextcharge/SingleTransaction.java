package com.zalmevik.nextcharge;

import android.app.Activity;

public class SingleTransaction extends Activity {
}
