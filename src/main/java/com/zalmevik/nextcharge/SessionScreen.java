/*
 * Shows the live state of one charging session on a car screen and lets the driver stop it.
 * Between onStart and onStop a scheduler starts a background poll every five seconds. Each poll
 * asks the service for the session list and copies the first entry's fields into this screen's
 * fields when its id matches. It also refreshes the app-wide cached list and then calls
 * invalidate, so onGetTemplate rebuilds the pane from those fields. While charging, the pane
 * offers a stop action that sends a stopSession request on its own thread and reports the outcome
 * with a toast.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as an observer of its own lifecycle, so polling runs only while the screen is
 * started.
 */
public class SessionScreen extends Screen implements DefaultLifecycleObserver {

    private final Session mSession;
    private String mIdSession;
    private SessionFinder mSessionFinder;
    private PlaceDetails mDetails;
    private int secondsInCharge;
    private double dPower;
    private double energyActiveImport;
    /**
     * Stays null until the first poll sets it, and onGetTemplate shows a loading pane while it is
     * null.
     */
    private String status;
    private String current;
    private int batteryPercentage;
    /**
     * These text fields start empty rather than null, so the equals("") checks in onGetTemplate
     * work before any poll has filled them.
     */
    private String connectorId = "";
    private String connectorImage = "";
    private String title1 = "";
    private String text1 = "";
    /**
     * Kept across renders: the charging branch overwrites it only when current is non-empty, so
     * otherwise the previous text stays shown.
     */
    private String line2Text = "";
    private String line2Text2 = "";
    private String currencyApp = "";
    private String chargePrice = "";
    private String address = "";
    /**
     * Replaced on every onStart and shut down in onStop.
     */
    ScheduledExecutorService scheduleJson;
    SpannableString idString;
    Thread thread1;

    /**
     * Adding the observer here is what makes onStart and onStop below run with the screen's
     * lifecycle.
     */
    public SessionScreen(@NonNull CarContext carContext, String idSession, @NonNull Session session) {
        super(carContext);
        mSession = session;
        mIdSession = idSession;
        getLifecycle().addObserver(this);
    }

    static SessionScreen create(@NonNull CarContext carContext, String idSession, @NonNull Session session) {
        return new SessionScreen(carContext, idSession, session);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

        // A new executor is needed on each start because onStop() shuts the old one down, and a
        // shut-down executor rejects new tasks.
        scheduleJson = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();

        // Poll the session state every five seconds, from each start until onStop()
        scheduleJson.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Each tick starts a new task, and AsyncTask.execute runs tasks one after another
                // on its shared serial executor.
                new fiveSeconds().execute();
            }
        }, 0, 5, TimeUnit.SECONDS);

        loadDetails();
        Log.i("mPlaceSession", String.valueOf(mSession));
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Cancels the periodic schedule, so no further polls start after the screen stops.
        scheduleJson.shutdown();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        Pane.Builder paneBuilder = new Pane.Builder();

        if (this.status == null) {
            paneBuilder.setLoading(true);
        } else {

            Row.Builder rowBuilder = new Row.Builder();

            // While connecting the pane has no action; the stop action is offered only in the
            // charging state.
            if (status.equals("started") || status.equals("starting")) {
                title1 = getCarContext().getString(R.string.mystation_title_connect);
            } else if (status.equals("charging")) {
                title1 = getCarContext().getString(R.string.mystation_title_charging);
                paneBuilder.addAction(
                        new Action.Builder()
                                .setTitle(getCarContext().getResources().getString(R.string.stop_charge))
                                .setOnClickListener(this::postStopSession)
                                .setBackgroundColor(CarColor.BLUE).build());

                // The power is rounded to at most two decimals with the default locale's
                // separator, e.g. current "AC" and dPower 7.456 give "AC 7.46 kW".
                if (dPower > 0 && !current.equals("")) {
                    DecimalFormatSymbols custom = new DecimalFormatSymbols(Locale.getDefault());
                    DecimalFormat chargePowDecimal = new DecimalFormat("#.##", custom);
                    String powDec = chargePowDecimal.format(dPower);
                    line2Text = current + " " + powDec + " kW";
                } else if (!current.equals("")) {
                    line2Text = current;
                }

            } else if (status.equals("completed") || status.equals("finished")) {
                title1 = getCarContext().getString(R.string.mystation_title_termineted);



                // Cleared first so that text from the charging state does not carry into the
                // summary.
                line2Text = "";

                if (energyActiveImport != 0) {
                    // A currency formatter with an empty symbol gives locale grouping and two
                    // decimals, e.g. 12.5 in a US English locale becomes "12.50".
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    DecimalFormat f = (DecimalFormat) format;
                    DecimalFormatSymbols symbol = f.getDecimalFormatSymbols();
                    symbol.setCurrencySymbol("");   //Set new Symbol to NumberFormat
                    f.setDecimalFormatSymbols(symbol);
                    line2Text = format.format(energyActiveImport) + " kWh ";
                }

                // A state of charge of 0 is left out, as is zero energy above. With 12.5 kWh, 80%
                // and price "3.20" in "EUR", the line reads "12.50 kWh 80% 3.20 EUR".
                if (batteryPercentage != 0) {
                    line2Text = line2Text + batteryPercentage + "% ";
                }

                if (!chargePrice.equals("")) {
                    line2Text = line2Text + chargePrice + " " + currencyApp;
                }

                line2Text2 = getCarContext().getString(R.string.mystation_greetings) + " NextCharge";

            } else {
                // Any other status ends here, including "closed", which the poll sets when the
                // session is no longer listed.
                title1 = getCarContext().getString(R.string.mystation_title_termineted);
            }

            rowBuilder.setTitle(title1);

            // Empty until a poll has supplied street and city.
            rowBuilder.addText(address);


            // The name is "plug_" plus the connector type the poll received, matched against
            // drawable resource names.
            if (!connectorImage.equals("")) {
                Log.i("image", connectorImage);

                // getIdentifier() returns 0 when no drawable has this name; the unknown plug is
                // shown then.
                int resId = getCarContext().getResources()
                        .getIdentifier(connectorImage, "drawable", "com.zalmevik.nextcharge");
                if (resId == 0) resId = R.drawable.plug_type_unknown;


                // The plug icon is green while connecting and yellow in every other status.
                if (status.equals("started") || status.equals("starting")) {

                    rowBuilder.setImage(new CarIcon.Builder(
                                    IconCompat.createWithResource(getCarContext(), resId))
                                    .setTint(CarColor.GREEN)
                                    .build(),
                            Row.IMAGE_TYPE_LARGE);

                } else {
                    rowBuilder.setImage(new CarIcon.Builder(
                                    IconCompat.createWithResource(getCarContext(), resId))
                                    .setTint(CarColor.YELLOW)
                                    .build(),
                            Row.IMAGE_TYPE_LARGE);
                }


            }
            paneBuilder.addRow(rowBuilder.build());


            // The second row names the connector; its text lines are added only when they are
            // non-empty, so it may have just a title.
            Row.Builder connectorRowBuilder = new Row.Builder()
                    .setTitle(getCarContext().getString(R.string.mystation_id_connector, connectorId));

            if (!line2Text.equals("")) {
                connectorRowBuilder.addText(line2Text);
            }
            if (!line2Text2.equals("")) {
                connectorRowBuilder.addText(line2Text2);
            }

            paneBuilder.addRow(connectorRowBuilder.build());
        }

        // The back header action lets the host pop this screen.
        return new PaneTemplate.Builder(paneBuilder.build())
                .setTitle(getCarContext().getString(R.string.mystation))
                .setHeaderAction(Action.BACK)
                .build();
    }

    /**
     * Sends the stop request on a new thread and maps the reply to a toast: "OK" means stopped,
     * "NOT SUPPORTED" means the station cannot stop remotely, any other status means not stopped,
     * and a null reply means no connection.
     */
    void postStopSession() {


        final Thread threadJson = new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    // Starts as "NG" so that a reply without a readable status key leads to the
                    // not-stopped toast.
                    String stopSessionStatus = "NG";

                    final HashMap<String, String> dataPost = new HashMap<>();
                    dataPost.put("idSession", mIdSession);

                    JSONObject jsonData = GlobalFunctions.serviceApi(getCarContext(), "stopSession", dataPost);
                    Log.i("StopSessionId", mIdSession);
                    Log.i("StopSession", String.valueOf(jsonData));

                    if (jsonData != null) {
                        try {

                            stopSessionStatus = jsonData.getString("status");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (stopSessionStatus != null) {
                            if (stopSessionStatus.equals("OK")) {
                                CarToast.makeText(getCarContext(), getCarContext().getString(R.string.plug_stopped), CarToast.LENGTH_LONG).show();
                            } else if (stopSessionStatus.equals("NOT SUPPORTED")) {
                                CarToast.makeText(getCarContext(), getCarContext().getString(R.string.plug_stopped_not_supported), CarToast.LENGTH_LONG).show();
                            } else {
                                CarToast.makeText(getCarContext(), getCarContext().getString(R.string.plug_not_stopped), CarToast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        CarToast.makeText(getCarContext(), getCarContext().getString(R.string.NoInternet), CarToast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        threadJson.start();

    }

    private ListenableFuture<PlaceDetails> loadDetails() {
        ListenableFuture<PlaceDetails> detailsFuture =
                Futures.submitAsync(
                        () -> Futures.immediateFuture(mSessionFinder.getSession()),
                        Executors.BACKGROUND_EXECUTOR);

        return Futures.transformAsync(
                detailsFuture,
                details -> {
                    mDetails = details;

                    return Futures.immediateFuture(details);
                },
                Executors.UI_EXECUTOR
        );
    }

    /**
     * One poll: doInBackground fetches and stores the session data, and onPostExecute then asks
     * the host to redraw.
     */
    private class fiveSeconds extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... contexts) {

            final HashMap<String, String> dataPost = new HashMap<>();
            dataPost.put("idSession", mIdSession);

            // Requests the session list with this screen's session id. A null reply skips all
            // updates, but the screen is still invalidated.
            JSONObject jsonSession = GlobalFunctions.serviceApi(getCarContext(), "getSessions", dataPost);

            if (jsonSession != null) {
                try {

                    int sessionsActive = jsonSession.getInt("sessionsActive");
                    JSONArray arrayJsonSession = jsonSession.getJSONArray("sessions");


                    // With no listed and no active sessions, the session counts as closed.
                    if (arrayJsonSession.length() == 0 && sessionsActive == 0) {
                        status = "closed";
                    }

                    JSONObject firstSession = arrayJsonSession.getJSONObject(0);
                    Log.i("session", String.valueOf(firstSession));

                    // optString returns "" when the key is missing, so such an entry never matches
                    // and the session is marked closed.
                    String firstIdSession = firstSession.optString("idSession");

                    // Only the first entry of the list is compared; if it belongs to another
                    // session, this screen treats its own as closed.
                    if (firstIdSession.equals(mIdSession)) {

                        // These reads use getString and getInt, which throw JSONException when a
                        // key is missing; the catch below then skips the rest, and fields read
                        // before the failure keep their new values.
                        status = firstSession.getString("status");

                        secondsInCharge = firstSession.getInt("secondsInCharge");

                        energyActiveImport = firstSession.getDouble("energyActiveImport");

                        String street = firstSession.getString("street");
                        String city = firstSession.getString("city");
                        address = street + " " + city;

                        dPower = firstSession.getDouble("power");

                        current = firstSession.getString("current");

                        batteryPercentage = firstSession.getInt("SoC");

                        connectorImage = firstSession.getString("connectorImage");
                        // Builds the drawable name looked up in onGetTemplate, where an unknown
                        // name falls back to the generic plug image.
                        connectorImage = "plug_" + connectorImage;

                        connectorId = firstSession.getString("connectorName");

                        JSONObject paymentDetails = firstSession.getJSONObject("paymentDetails");

                        // An empty paymentDetails object leaves currency and price as they were
                        // before.
                        if (paymentDetails.length() != 0) {
                            currencyApp = paymentDetails.getString("currency");

                            // A missing cost reads as 0, and a cost of 0 or less leaves
                            // chargePrice unchanged, so the summary omits the price until one is
                            // reported.
                            double cost = paymentDetails.optDouble("cost", 0);

                            NumberFormat format = NumberFormat.getCurrencyInstance();
                            DecimalFormat f = (DecimalFormat) format;
                            DecimalFormatSymbols symbol = f.getDecimalFormatSymbols();
                            symbol.setCurrencySymbol("");   //Set new Symbol to NumberFormat
                            f.setDecimalFormatSymbols(symbol);

                            if (cost > 0) {
                                chargePrice = format.format(cost);
                            }
                        }

                    } else {
                        status = "closed";
                    }


                    // Keep the cached session list in sync with the latest data
                    GlobalVar vg = ((GlobalVar) getCarContext().getApplicationContext());
                    // Every cached entry with this session id is replaced by the fresh first
                    // entry, then the whole object is stored back.
                    JSONObject jsonSessionArray = vg.getSessionsArray();
                    JSONArray sessionsArray = jsonSessionArray.getJSONArray("sessions");

                    for (int i = 0; i < sessionsArray.length(); i++) {

                        JSONObject jsonObject = sessionsArray.getJSONObject(i);
                        String idSess = jsonObject.optString("idSession");

                        if (idSess.equals(mIdSession)) {
                            sessionsArray.put(i, firstSession);
                        }
                    }

                    vg.setSessionsArray(jsonSessionArray);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void vo) {

            ScreenManager screenManager = getScreenManager();
            Screen topScreen = screenManager.getTop();

            Log.i("screen", String.valueOf(topScreen));

            // Runs on the main thread after every poll, whatever the outcome, and makes the host
            // call onGetTemplate again.
            invalidate();
        }
    }
}
