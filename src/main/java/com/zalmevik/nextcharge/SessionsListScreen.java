/*
 * Android Auto screen that lists charging sessions from the sessions JSON cached in the GlobalVar
 * application object. The screen registers itself as a lifecycle observer so that onResume starts
 * a five-second poll and onPause stops it. Each poll calls the "getSessions" service and updates
 * the CHARGE, BOOK and USERDATA preferences and the cache. It then either finishes the screen when
 * no reservations or sessions are active, or invalidates it, which makes the car host call
 * onGetTemplate again to rebuild the rows from the fresh cache.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zalmevik.nextcharge.app.GlobalFunctions;

import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionsListScreen extends Screen implements DefaultLifecycleObserver {

    /**
     * A new executor is made on each resume; the one shut down in onPause is not reused.
     */
    ScheduledExecutorService scheduleFiveSeconds;

    static SessionsListScreen create(CarContext carContext) {
        return new SessionsListScreen(carContext);
    }

    public SessionsListScreen(CarContext carContext) {
        super(carContext);
        // Without this registration the onResume and onPause overrides below would never be
        // called, and no polling would happen.
        getLifecycle().addObserver(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner lifecycleOwner) {

        scheduleFiveSeconds = Executors.newSingleThreadScheduledExecutor();
        // Runs at once and then every 5 seconds on the executor thread. Each run starts a new
        // fiveSeconds task.
        scheduleFiveSeconds.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (CheckNetwork.isInternetAvailable(getCarContext())) {
                    new fiveSeconds().execute();
                } else {
                    CarToast.makeText(getCarContext(), getCarContext().getString(R.string.NoInternet), CarToast.LENGTH_LONG).show();
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner lifecycleOwner) {
        scheduleFiveSeconds.shutdown();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        Row row;
        ForegroundCarColorSpan colorSpan;

        ItemList.Builder listBuilder = new ItemList.Builder();

        JSONObject sessionsArray = ((GlobalVar) getCarContext().getApplicationContext()).getSessionsArray();

        JSONArray sessionsArrayList = sessionsArray.optJSONArray("sessions");

        // Until the first poll the cache may hold no "sessions" (the car app opened before the phone app).
        for (int i=0; sessionsArrayList != null && i < sessionsArrayList.length(); i++) {
            try {
                JSONObject baseJsonResponse = sessionsArrayList.getJSONObject(i);

                final String sessionID =
                        baseJsonResponse.getString("idSession");

                final String sessionStatus =
                        baseJsonResponse.getString("status");

                String sessionCity =
                        baseJsonResponse.getString("street") + " " + baseJsonResponse.getString("city");

                String uidConnector = baseJsonResponse.optString("uidConnector", "");

                String connectorName = baseJsonResponse.optString("connectorName", "");

                // Example: power 22 and current "AC" give "22.0 kW - AC", followed by the text of
                // a string resource named like connectorImage when such a resource exists.
                String sessionPower =
                        baseJsonResponse.optDouble("power") + " kW";

                sessionPower =
                        sessionPower + " - " + baseJsonResponse.optString("current");

                String connectorImage = baseJsonResponse.getString("connectorImage");
                int img;

                // getIdentifier returns 0 when no string resource of that name exists, and then no
                // connector label is appended.
                int myTypeResId = getCarContext().getResources().getIdentifier(
                        connectorImage,
                        "string",
                        "com.zalmevik.nextcharge");

                if (myTypeResId != 0) {
                    sessionPower =
                            sessionPower + " " + getCarContext().getString(
                                    myTypeResId);
                }

                connectorImage =
                        "plug_" + connectorImage;

                // Region substitutions by default time zone id. The three-phase plug uses an
                // Australian image in Australia or Pacific zones, and the hpwc_s plug uses the
                // type_2_car image in Europe zones. Both replacement names lack the "plug_"
                // prefix.
                if (connectorImage.equals("plug_type_ind_threephase") && (TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific"))) {
                    connectorImage =
                            "type_ind_threephase_au";
                }

                if (connectorImage.equals("plug_type_tesla_hpwc_s") && TimeZone.getDefault().getID().contains("Europe")) {
                    connectorImage =
                            "type_2_car";
                }

                // This is 0 when no drawable of that name exists; the unknown plug is shown then.
                img =
                        getCarContext().getResources().getIdentifier(
                                connectorImage,
                                "drawable",
                                "com.zalmevik.nextcharge");
                if (img == 0) img = R.drawable.plug_type_unknown;

                CarColor color_ = CarColor.BLUE;
                String chargerId = "";

                // connectorName takes precedence over uidConnector. With neither, the text begins
                // with the status label alone.
                if (!connectorName.equals("")) {
                    chargerId =
                            "ID " + connectorName + " - ";
                } else if (!uidConnector.equals("")) {
                    chargerId =
                            "ID " + uidConnector + " - ";
                }

                // Status picks both the colour and the label. For example, "charging" with
                // connectorName "A1" gives "ID A1 - " plus the charging label in yellow. An
                // unrecognised status keeps blue and adds no label, so chargerId may even be
                // empty.
                if (sessionStatus.equals("starting") || sessionStatus.equals("started")) {
                    color_ = CarColor.GREEN;
                    chargerId =
                            chargerId + getCarContext().getString(R.string.mystation_title_connect);
                } else if (sessionStatus.equals("charging")) {
                    color_ = CarColor.YELLOW;
                    chargerId =
                            chargerId + getCarContext().getString(R.string.mystation_title_charging);
                } else if (sessionStatus.equals("finished") || sessionStatus.equals("completed")) {
                    color_ = CarColor.YELLOW;
                    chargerId =
                            chargerId + getCarContext().getString(R.string.mystation_title_termineted);
                } else if (sessionStatus.equals("reserved")) {
                    color_ = CarColor.BLUE;
                    chargerId =
                            chargerId + getCarContext().getString(R.string.reserved);
                }

                SpannableString spannableString = new SpannableString(chargerId);
                colorSpan = ForegroundCarColorSpan.create(color_);
                // The span covers the whole text, so it is all drawn in the status colour. The
                // same colour tints the plug icon.
                spannableString.setSpan(colorSpan, 0, chargerId
                        .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                row = new Row.Builder()
                        .setOnClickListener(ParkedOnlyOnClickListener.create(() -> {

                            if (!sessionStatus.equals("reserved")) {
                                getScreenManager().push(SessionScreen.create(getCarContext(), sessionID, null));
                                finish();
                            }
                        }))
                        .setImage(new CarIcon.Builder(
                                        IconCompat.createWithResource(
                                                getCarContext(), img))
                                .setTint(color_)
                                .build(), Row.IMAGE_TYPE_LARGE)
                        .setTitle(sessionCity)
                        .addText(sessionPower)
                        .addText(spannableString)
                        .setBrowsable(true)
                        .build();

                listBuilder.addItem(row);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ItemList list = listBuilder.build();

        // The single list is empty when the cache holds no sessions.
        return new ListTemplate.Builder()
                .setSingleList(list)
                .setTitle(getCarContext().getResources().getString(R.string.pushnotifications_my_charge_sessions))
                .setHeaderAction(Action.BACK)
                .build();
    }

    /**
     * Runs the same poll as the phone list's task, but uses the car context for the service call
     * and the preferences.
     */
    private class fiveSeconds extends AsyncTask<Context, Void, Integer> {

        @Override
        protected Integer doInBackground(Context... contexts) {
            JSONObject result = GlobalFunctions.serviceApi(
                    getCarContext(), "getSessions", null);

            // Stays 0 when the service returns null or the reply lacks a count, and that finishes
            // this screen.
            int total = 0;
            if (result != null) {
                try {
                    int reservationsActive = result.getInt("reservationsActive");
                    int sessionsActive = result.getInt("sessionsActive");

                    if (sessionsActive > 0) {
                        PreferenceManager.getDefaultSharedPreferences(
                                getCarContext()).edit()
                                .putString("CHARGE", "1").apply();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(
                                getCarContext()).edit()
                                .putString("CHARGE", "0").apply();
                    }

                    // activityBooked in USERDATA's user.data mirrors BOOK, as in the phone list.
                    if (reservationsActive > 0) {
                        PreferenceManager.getDefaultSharedPreferences(
                                getCarContext()).edit()
                                .putString("BOOK", "1").apply();

                        if (PreferenceManager.getDefaultSharedPreferences(
                                getCarContext()).getString("USERDATA", null) != null) {
                            try {
                                JSONObject userDataStoreBook = new JSONObject(PreferenceManager.getDefaultSharedPreferences(
                                        getCarContext()).getString("USERDATA", null));

                                JSONObject user = userDataStoreBook.getJSONObject("user");
                                JSONObject userData = user.getJSONObject("data");

                                userData.put("activityBooked", 1);

                                PreferenceManager.getDefaultSharedPreferences(getCarContext()).edit()
                                        .putString("USERDATA", userDataStoreBook.toString()).apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        PreferenceManager.getDefaultSharedPreferences(
                                getCarContext()).edit()
                                .putString("BOOK", "0").apply();

                        if (PreferenceManager.getDefaultSharedPreferences(
                                getCarContext()).getString("USERDATA", null) != null) {
                            try {
                                JSONObject userDataStoreBook = new JSONObject(PreferenceManager.getDefaultSharedPreferences(
                                        getCarContext()).getString("USERDATA", null));

                                JSONObject user = userDataStoreBook.getJSONObject("user");
                                JSONObject userData = user.getJSONObject("data");

                                userData.put("activityBooked", 0);

                                PreferenceManager.getDefaultSharedPreferences(getCarContext()).edit()
                                        .putString("USERDATA", userDataStoreBook.toString()).apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Only a reply with both counts replaces the cache that onGetTemplate reads.
                    total = reservationsActive + sessionsActive;
                    ((GlobalVar) getCarContext().getApplicationContext()).setSessionsArray(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return total;
        }

        protected void onPostExecute(Integer result) {
            // finish() removes this screen from the car screen stack. Otherwise invalidate() asks
            // the host for a fresh template, so new cache contents appear within one poll period.
            if (result == 0) {
                finish();
            } else {
                invalidate();
            }
        }
    }
}
