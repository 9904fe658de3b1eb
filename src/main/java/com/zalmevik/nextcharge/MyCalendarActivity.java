package com.zalmevik.nextcharge;

import android.app.Activity;

public class MyCalendarActivity extends Activity {
}
