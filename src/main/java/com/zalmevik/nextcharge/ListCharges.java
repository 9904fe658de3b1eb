/*
 * Shows a user's charge history in a full-screen list. onCreate reads the stored UID preference,
 * shows the spinner and starts one background task, which the close button cancels before
 * finishing the activity. The task requests a user token with device details, hashes timestamp,
 * key and token together, then requests the history with that hash and turns each entry of its
 * data array into a map for AdapterListCharges. onPostExecute hides the spinner and either
 * attaches the adapter or shows a generic error toast, depending on whether the task returned
 * "OK".
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCharges extends AppCompatActivity {

    private ProgressBar progressBarList;
    private JSONObject jsonListCharges, jsonUserData;
    /**
     * Filled on the background thread and handed to the adapter only afterwards, in onPostExecute
     * on the UI thread.
     */
    private ArrayList<HashMap<String, Object>> chargesList = new ArrayList<>();
    private ListView myList;
    /**
     * Stays empty when no UID preference is stored, and is then sent as an empty userId parameter.
     */
    private String userId = "";
    private AdapterListCharges adapter;
    // Auth variables
    private final static String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_charges);

        getWindow().setStatusBarColor(Color.parseColor("#037EFF"));

        boolean force_portrait = getResources().getBoolean(R.bool.portrait_only);

        if (force_portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null) != null) {
            userId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null);
        }

        progressBarList = findViewById(R.id.spinner);
        progressBarList.setVisibility(View.VISIBLE);

        myList = findViewById(R.id.list);

        // Held in a final local so the close listener can cancel it; an AsyncTask instance can be
        // executed only once.
        final getListCharges task = new getListCharges(ListCharges.this);

        ImageButton buttonClose = findViewById(R.id.btn_close_popup);

        // Close Button.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) interrupts the background thread if it is running, and a cancelled
                // AsyncTask gets onCancelled instead of onPostExecute, so no adapter or toast
                // appears after the close.
                task.cancel(true);
                finish();
            }
        });

        task.execute();
    }

    /**
     * Neither the String parameters nor the progress type are used; the result is the status "OK"
     * or "NG".
     */
    private class getListCharges extends AsyncTask<String, String, String> {

        private Context mContext;
        private View rootView;

        public getListCharges(Context context){
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {

            // Stays "NG" unless the data array is read to its end.
            String status = "NG";

            JSONParser ph = new JSONParser();

            try{

                // token starts as "0", so a missing token response still yields a hash input.
                String deviceModel, osType = "android", osVersion, lang, appVersion, token = "0";
                String timestamp = "0";
                String gesGetUserTokenCharges;
                JSONObject jsonUserToken;

                // Uri.encode keeps spaces and other reserved characters in the model and version
                // from breaking the query string, for example "Pixel 7" becomes "Pixel%207".
                deviceModel = Uri.encode(Build.MODEL);
                osVersion = Uri.encode(Build.VERSION.RELEASE);
                lang = Locale.getDefault().getLanguage();
                appVersion = getResources().getString(R.string.version_number);

                gesGetUserTokenCharges = GlobalConst.gesGetUserToken + "userId=" + userId + "&deviceModel=" + deviceModel + "&osType=" + osType + "&osVersion=" + osVersion + "&lang=" + lang + "&appVersion=" + appVersion;

                jsonUserToken = ph.getJSONFromUrl(gesGetUserTokenCharges);

                // Timestamp is only read once a token was returned
                if (jsonUserToken != null) {
                    // Nested tries: a missing token resets token to "0" and leaves timestamp at
                    // "0", while a missing timestamp alone keeps the token that was read.
                    try{
                        token = jsonUserToken.getString("token");
                        try{
                            timestamp = jsonUserToken.getString("timestamp");
                        }catch(JSONException e){
                            timestamp = "0";
                        }
                    }catch(JSONException e){
                        token = "0";
                    }
                }

                // Input order is timestamp, then key, then token; when the token request gave
                // nothing usable both parts are "0".
                token = Sha1.getHash(timestamp + PRIVATE_KEY + token);

                String gesGetUserChargeHistory;

                gesGetUserChargeHistory = GlobalConst.gesGetUserChargeHistory + "&language=" + lang + "&userId=" + userId + "&token=" + token;

                // Any throwable from either request is swallowed here, leaving jsonListCharges
                // unassigned (null), which the next block handles.
                jsonListCharges = ph.getJSONFromUrl(gesGetUserChargeHistory);

            }catch (Throwable ignored) {}

            // If jsonListCharges is null or has no "data" array, the exception is caught below and
            // status stays "NG".
            try {

                JSONArray jsonarray = jsonListCharges.getJSONArray("data");

                if (jsonarray != null) {

                    for (int i = 0; i < jsonarray.length(); i++) {

                        JSONObject jsonobject = jsonarray.getJSONObject(i);

                        HashMap<String, Object> map = new HashMap<>();
                        // getString throws on any missing key, which aborts the whole loop; maps
                        // added before that stay in chargesList, but the status stays "NG", so the
                        // activity shows the error toast instead of the list.
                        map.put("idCharge", jsonobject.getString("idChargePlan"));
                        map.put("idStation", jsonobject.getString("idStation"));
                        map.put("idConnector", jsonobject.getString("connectorId"));
                        map.put("timeCharge", jsonobject.getString("timeOfCharge"));
                        map.put("energy", jsonobject.getString("totalWatt"));
                        map.put("cost", jsonobject.getString("totalCost"));
                        map.put("currency", jsonobject.getString("currency"));

                        String date = jsonobject.getString("timeStampStart");

                        // The pattern is parsed in the device's default time zone and locale.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date newFormatDate = null;
                        try {
                            newFormatDate = df.parse(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Text that fails to parse is shown as the raw string; otherwise it is
                        // reformatted with a full date and short time for the default locale.
                        String finalDate = newFormatDate == null ? date : DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault()).format(newFormatDate);
                        map.put("dateTime", finalDate);
            
                        chargesList.add(map);
                    }

                    // An empty array also counts as success and shows an empty list.
                    status = "OK";
                }

            }catch (Throwable ignore) {}

            return status;
        }

        @Override
        protected void onPostExecute(String done) {

            // The spinner is hidden on both outcomes, before the status is checked.
            progressBarList.setVisibility(View.INVISIBLE);

            // done is never null, because doInBackground returns status on every path.
            if(done.equals("OK")) { //Connection ok

                adapter = new AdapterListCharges(ListCharges.this, chargesList);

                myList.setAdapter(adapter);
            } else {
                Toast.makeText(ListCharges.this, R.string.generic_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
