package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {

    public static Location networkLocation;
    public static ArrayList<HashMap<String, Object>> stationsList = new ArrayList<>();
    public static ArrayList<HashMap<String, Object>> stationsFullList = new ArrayList<>();
    public static BottomSheetBehavior<View> bottomSheetBehavior;

    public static void generateStringUrl(Context context) {
    }

    public static void setParkAndChargeHandler() {
    }

    public static void removeParkAndChargeHandler() {
    }

    static void updateHashmapReview(HashMap<String, Object> item) {
    }

    void implementFindDirection(int position) {
    }
}
