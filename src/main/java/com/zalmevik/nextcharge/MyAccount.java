package com.zalmevik.nextcharge;

import android.app.Activity;

public class MyAccount extends Activity {
}
