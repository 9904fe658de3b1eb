package com.zalmevik.nextcharge;

import android.app.Activity;

public class CheckoutActivity extends Activity {
}
