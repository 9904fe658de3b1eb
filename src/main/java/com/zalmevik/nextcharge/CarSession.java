package com.zalmevik.nextcharge;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;

/**
 * One car connection; it opens on the stations near the car.
 */
public class CarSession extends Session {

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        return new StationsScreen(getCarContext());
    }
}
