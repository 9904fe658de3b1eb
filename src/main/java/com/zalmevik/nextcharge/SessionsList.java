/*
 * Shows the user's charging sessions and reservations as a list, refreshed every five seconds
 * while the activity is in the foreground. A background task calls the "getSessions" service,
 * stores the CHARGE and BOOK flags and the activityBooked field of USERDATA in the default shared
 * preferences, and caches the reply in the GlobalVar application object. Back on the UI thread,
 * updateListView rebuilds sessionsList from that cache, and the adapter, which holds the same list
 * instance, is told to redraw. When the service reports no active sessions or reservations, or the
 * request fails, the activity hands over to MainActivity and finishes.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.zalmevik.nextcharge.app.GlobalFunctions;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionsList extends Activity {

    /**
     * Row maps for the adapter, one per shown session. The adapter built in onCreate keeps this
     * same instance, so updateListView clears and refills it in place. Assigning a new list here
     * would leave the adapter drawing stale rows.
     */
    private ArrayList<HashMap<String, Object>> sessionsList = new ArrayList<>();
    LazyAdapterBook adapter;
    ListView myList;
    /**
     * Created anew in each onResume and shut down in onPause or on Back. A shut-down executor
     * accepts no further tasks, so it cannot be reused after a later resume.
     */
    ScheduledExecutorService scheduleFiveSeconds;
    /**
     * Static, so it is shared by every instance of this activity. It is set in onCreate from the
     * stored UID preference.
     */
    private static String uid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.setStatusBarColor(Color.WHITE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.my_station_list_book);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // When no UID is stored, the placeholder "generate" is used instead.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getString("UID", null) != null) {
            uid = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .getString("UID", null);
        } else {
            uid = "generate";
        }

        myList = findViewById(R.id.list);

        // Filled from the cache before the adapter exists, so the first frame shows whatever the
        // last poll stored rather than an empty list.
        updateListView();
        adapter = new LazyAdapterBook(this, sessionsList);
        myList.setAdapter(adapter);
    }

    public void onResume() {
        super.onResume();

        // The initial delay is 0, so a poll starts as soon as the activity resumes and then
        // repeats every 5 seconds. Each run starts a new fiveSeconds task, or shows the
        // no-internet toast when offline.
        scheduleFiveSeconds = Executors.newSingleThreadScheduledExecutor();
        scheduleFiveSeconds.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (CheckNetwork.isInternetAvailable(SessionsList.this)) {
                    new fiveSeconds().execute();
                } else {
                    // A toast needs the UI thread's Looper, which this executor thread lacks.
                    runOnUiThread(() -> {
                        Toast toast = Toast.makeText(SessionsList.this,
                                R.string.NoInternet, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    });
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    public void onPause() {
        super.onPause();
        // Stops further polls while the activity is not visible. A task that has already started
        // still runs through to onPostExecute.
        scheduleFiveSeconds.shutdown();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to MainActivity rather than to the previous activity. CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity and removes the activities above it, and the
        // GlobalVar flags turn refresh on and back-update off before it starts.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            scheduleFiveSeconds.shutdown();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ((GlobalVar) getApplication()).setRefresh(true);
            ((GlobalVar) getApplication()).setBackUpdate(false);
            startActivity(intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Formats with the default locale's currency pattern but an empty currency symbol, so the
     * result carries no symbol, and a value of exactly 0 returns "". For example, 12.5 gives
     * "12.50" in a locale with two decimals and a point separator. A field missing when read with
     * optDouble arrives as NaN, which is not equal to 0 and so is formatted.
     */
    private String returnStringWithCurrency(double value) {

        //format the value with the currency format, without the currency symbol
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        // The cast expects the currency instance to be a DecimalFormat, otherwise a
        // ClassCastException is thrown. The symbols are a copy, so they are edited and then set
        // back on the formatter.
        DecimalFormat df = (DecimalFormat) formatter;
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setCurrencySymbol("");
        df.setDecimalFormatSymbols(dfs);

        String stringCurrency = formatter.format(value);

        //a zero value is shown as an empty string
        if (value == 0) {
            return "";
        } else {
            return stringCurrency;
        }
    }

    //Update the listview with data on JSONArray
    void updateListView() {
        try {
            // Cleared first so that repeated polls replace the rows instead of appending
            // duplicates.
            sessionsList.clear();

            JSONObject json = ((GlobalVar) getApplication()).getSessionsArray();
            JSONArray jsonArray = json.getJSONArray("sessions");

            for (int n = 0; n < jsonArray.length(); n++) {
                JSONObject object = jsonArray.getJSONObject(n);
                // The negations reduce to this: the type is "none", or the type is "startToStop"
                // with status "open", or the type is "toStop" with remoteStart not "none". Such
                // entries become live session rows with meter data. For example, type "toStop"
                // with remoteStart "none" and status "closed" fails here and reaches the third
                // branch. A type other than none, startToStop or toStop matches no branch and is
                // not shown.
                if (!(!object.getJSONObject("reservation").getString("type")
						.equals("none") && !(object
						.getJSONObject("reservation").getString("type")
						.equals("startToStop") && object
						.getJSONObject("reservation").getString("status")
                        .equals("open")) && !(object
						.getJSONObject("reservation").getString("type")
						.equals("toStop") && !(object.optString("remoteStart")
						.equals("none"))))) {
                    HashMap<String, Object> map_ = new HashMap<>();

                    map_.put("status", object.getString("status"));
                    map_.put("secondsInCharge",
                            object.getInt("secondsInCharge"));
                    map_.put("timeStampStopLimit",
                            object.getInt("timeStampStopLimit"));
                    map_.put("energyActiveImport", object.getDouble("energyActiveImport"));
                    map_.put("powerActiveImport",
                            object.getDouble("powerActiveImport"));
                    map_.put("SoC", object.getInt("SoC"));
                    map_.put("message", object.getString("message"));
                    map_.put("street", object.getString("street"));
                    map_.put("city",
                            object.getString("city"));
                    map_.put("SrelatedFacilityLinks", object.get(
                            "relatedFacilityLinks").toString());
                    map_.put("latitude", object.getString("latitude"));
                    map_.put("longitude", object.getString("longitude"));
                    map_.put("idSession", object.getString("idSession"));
                    map_.put("connectorName", object.getString("connectorName"));
                    map_.put("power", object.getDouble("power"));
                    map_.put("current", object.getString("current"));
                    // Stored with the "plug_" prefix, the same way SessionsListScreen builds its
                    // drawable names.
                    map_.put("connectorImage",
                            "plug_" + object.getString("connectorImage"));

                    JSONObject paymentDetails = object.getJSONObject("paymentDetails");
                    // An empty paymentDetails object leaves the payment keys out of the map, so
                    // the row has no paymentMethod, cost, credit or currency entries.
                    if (paymentDetails.length() != 0) {
                        map_.put("paymentMethod",
                                paymentDetails.getString("paymentMethod"));
                        map_.put("cost", returnStringWithCurrency(paymentDetails.optDouble("cost")));
                        map_.put("credit", returnStringWithCurrency(paymentDetails.optDouble("credit")));
                        map_.put("currency", paymentDetails.optString("currency"));
                    }

                    sessionsList.add(map_);
                } else if (object.getJSONObject("reservation").getString("type")
                        .equals("startToStop")
                        && !(object
                        .getJSONObject("reservation").getString("status")
                        .equals("open"))) {
                    // A startToStop reservation that is not open becomes a "reserve" row. It
                    // carries address and connector data and the formatted reservation window, but
                    // no meter fields.
                    HashMap<String, Object> map_ = new HashMap<>();

                    map_.put("status",
                            "reserve");

                    String dateTimeStart = object.getString("dateTimeStart");
                    String dateTimeStop = object.getString("dateTimeStop");

                    map_.put("street", object.getString("street"));
                    map_.put("city", object.getString("city"));

                    map_.put("SrelatedFacilityLinks", object.get(
                                    "relatedFacilityLinks").toString());

                    map_.put("latitude", object.getString("latitude"));
                    map_.put("longitude", object.getString("longitude"));
                    map_.put("idSession", object.getString("idSession"));
                    map_.put("connectorName", object.getString("connectorName"));
                    map_.put("power", object.getDouble("power"));
                    map_.put("current",
                            object.getString("current"));
                    map_.put("connectorImage",
                            "plug_" + object.getString("connectorImage"));

                    JSONObject paymentDetails = object.getJSONObject("paymentDetails");
                    if (paymentDetails.length() != 0) {
                        map_.put("paymentMethod",
                                paymentDetails.getString("paymentMethod"));
                        // Unlike the live branch, cost and currency are read here with getDouble
                        // and getString. A missing one therefore throws and ends the whole
                        // rebuild.
                        map_.put("cost", returnStringWithCurrency(paymentDetails.getDouble("cost")));
                        map_.put("credit", returnStringWithCurrency(paymentDetails.optDouble("credit")));
                        map_.put("currency", paymentDetails.getString("currency"));
                    }

                    // Parses in the device's default time zone. The parsed date is reformatted
                    // below as a long date plus a short time in the default locale.
                    DateFormat dfn = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");

                    // These stay null when parsing fails, which selects the raw-string fallback
                    // below.
                    Date dateTimeSS = null;
                    Date dateTimeES = null;

                    try {
                        dateTimeSS = dfn.parse(dateTimeStart);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    DateFormat timeFormat = DateFormat.getDateTimeInstance(
                            DateFormat.LONG, DateFormat.SHORT,
                            Locale.getDefault());
                    // A start date in another pattern is shown as sent.
                    String datadlL = dateTimeSS != null ? timeFormat.format(dateTimeSS) : dateTimeStart;

                    try {
                        dateTimeES = dfn.parse(dateTimeStop);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        //an unparsable stop date falls back to the start date
                        dateTimeES = dateTimeSS;
                    }

                    DateFormat timeFormat2 = DateFormat.getDateTimeInstance(
                            DateFormat.LONG, DateFormat.SHORT,
                            Locale.getDefault());
                    // If both dates failed to parse, dateTimeES is null as well, and the raw stop
                    // string is shown.
                    String datadlL2 = dateTimeES != null ? timeFormat2.format(dateTimeES) : dateTimeStop;

                    map_.put("data_time_start", datadlL);
                    map_.put("data_time_end", datadlL2);

                    sessionsList.add(map_);
                } else if (object.getJSONObject("reservation").getString("type")
                        .equals("toStop")
                        && !(object
                        .getJSONObject("reservation").getString("status")
                        .equals("open"))) {
                    // Reached only for toStop entries whose remoteStart is "none" and whose status
                    // is not open, because the first branch takes the others. This row carries an
                    // expiry time instead of dates, and both date keys are set to empty strings.
                    HashMap<String, Object> map_ = new HashMap<>();

                    map_.put("status",
                            "reserveToStop");
                    map_.put("street", object.getString("street"));
                    map_.put("city", object.getString("city"));
                    map_.put("SrelatedFacilityLinks", object.get(
                            "relatedFacilityLinks").toString());
                    map_.put("latitude", object.getString("latitude"));
                    map_.put("longitude", object.getString("longitude"));
                    map_.put("idSession", object.getString("idSession"));
                    map_.put("connectorName", object.getString("connectorName"));
                    map_.put("power", object.getDouble("power"));
                    map_.put("current",
                            object.getString("current"));
                    map_.put("connectorImage",
                            "plug_" + object.getString("connectorImage"));
                    map_.put("expiryTime",
                            object.optInt("expiryTime", 0));

                    JSONObject paymentDetails = object.getJSONObject("paymentDetails");
                    if (paymentDetails.length() != 0) {
                        map_.put("paymentMethod",
                                paymentDetails.getString("paymentMethod"));
                        map_.put("cost", returnStringWithCurrency(paymentDetails.getDouble("cost")));
                        map_.put("credit", returnStringWithCurrency(paymentDetails.optDouble("credit")));
                        map_.put("currency", paymentDetails.getString("currency"));
                    }

                    map_.put("data_time_start", "");
                    map_.put("data_time_end", "");

                    sessionsList.add(map_);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one poll. The service request and preference writes happen in the background, and the
     * task returns active reservations plus active sessions, which onPostExecute uses to decide
     * whether to stay.
     */
    private class fiveSeconds extends AsyncTask<Context, Void, Integer> {

        @Override
        protected Integer doInBackground(Context... contexts) {
            // A null result, like a JSON error below, leaves total at 0, and that sends
            // onPostExecute back to MainActivity.
            JSONObject result = GlobalFunctions.serviceApi(
                    SessionsList.this, "getSessions", null);

            int total = 0;
            if (result != null) {
                try {
                    int reservationsActive = result.getInt("reservationsActive");
                    int sessionsActive = result.getInt("sessionsActive");

                    // CHARGE and BOOK are stored as the strings "1" or "0", and both are rewritten
                    // on every poll.
                    if (sessionsActive > 0) {
                        PreferenceManager.getDefaultSharedPreferences(
                                getBaseContext()).edit()
                                .putString("CHARGE", "1").apply();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(
                                getBaseContext()).edit()
                                .putString("CHARGE", "0").apply();
                    }

                    if (reservationsActive > 0) {
                        PreferenceManager.getDefaultSharedPreferences(
                                getBaseContext()).edit()
                                .putString("BOOK", "1").apply();

                        // activityBooked inside the stored USERDATA JSON (user.data) is kept in
                        // step with BOOK. If USERDATA lacks user or data, the exception skips only
                        // this update.
                        if (PreferenceManager.getDefaultSharedPreferences(
                                getBaseContext()).getString("USERDATA", null) != null) {
                            try {
                                JSONObject userDataStoreBook = new JSONObject(PreferenceManager.getDefaultSharedPreferences(
                                        getBaseContext()).getString("USERDATA", null));

                                JSONObject user = userDataStoreBook.getJSONObject("user");
                                JSONObject userData = user.getJSONObject("data");

                                userData.put("activityBooked", 1);

                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                        .putString("USERDATA", userDataStoreBook.toString()).apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        PreferenceManager.getDefaultSharedPreferences(
                                getBaseContext()).edit()
                                .putString("BOOK", "0").apply();

                        if (PreferenceManager.getDefaultSharedPreferences(
                                getBaseContext()).getString("USERDATA", null) != null) {
                            try {
                                JSONObject userDataStoreBook = new JSONObject(PreferenceManager.getDefaultSharedPreferences(
                                        getBaseContext()).getString("USERDATA", null));

                                JSONObject user = userDataStoreBook.getJSONObject("user");
                                JSONObject userData = user.getJSONObject("data");

                                userData.put("activityBooked", 0);

                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                        .putString("USERDATA", userDataStoreBook.toString()).apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Example: 1 reservation and 0 sessions give CHARGE "0", BOOK "1",
                    // activityBooked 1 and a total of 1, so the list stays and refreshes. The
                    // cache is replaced only when both counts parsed, so a malformed reply leaves
                    // the previous sessions for updateListView.
                    total = reservationsActive + sessionsActive;
                    ((GlobalVar) getApplication()).setSessionsArray(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return total;
        }

        protected void onPostExecute(Integer result) {
            // Zero means there is nothing to show or the poll failed. It triggers the same
            // hand-over to MainActivity as the Back key.
            if (result == 0) {
                Intent intent = new Intent(SessionsList.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ((GlobalVar) getApplication()).setRefresh(true);
                ((GlobalVar) getApplication()).setBackUpdate(false);
                startActivity(intent);
                finish();
            }

            // The adapter reads sessionsList directly, so notifyDataSetChanged is needed after the
            // refill for the ListView to redraw.
            updateListView();
            adapter.notifyDataSetChanged();
        }
    }
}
