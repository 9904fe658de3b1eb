package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.HashMap;
import java.util.Locale;

/**
 * The day of a planned slot (reservationStartToStop). The station sheet opens it with the station
 * map ("hashmap"); Confirm passes that map on to BookingList with the chosen day as "date"
 * (yyyy-MM-dd), the form BookingList shows and sends.
 */
public class MyCalendarActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_calendar);

        if ( getResources().getBoolean(R.bool.portrait_only) ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only today and the days after it can be planned.
        DatePicker calendar = findViewById(R.id.calendar);
        calendar.setMinDate(System.currentTimeMillis());

        Button buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(v -> {
            HashMap<String, Object> station = (HashMap<String, Object>) getIntent().getSerializableExtra("hashmap");
            station.put("date", String.format(Locale.US, "%04d-%02d-%02d", calendar.getYear(), calendar.getMonth() + 1, calendar.getDayOfMonth()));
            Intent intent = new Intent(MyCalendarActivity.this, BookingList.class);
            intent.putExtra("hashmap", station);
            startActivity(intent);
        });
    }
}
