package com.zalmevik.nextcharge;

import android.app.Activity;

public class BookNow extends Activity {
}
