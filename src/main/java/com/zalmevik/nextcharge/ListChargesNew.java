/*
 * Shows a user's transactions in a list that loads in pages of 25 as the user scrolls to the end.
 * Each page load runs a getListCharges task that fetches a user token and hashes it; its
 * onPostExecute then posts userId, hash, limit and the current offset through AsyncHttpClient. The
 * success callback appends the page's transactions to chargesList, creates AdapterTransactions for
 * the first page or updates it for later ones, stores the server's total and advances offset by
 * 25. The scroll listener starts the next load only when scrolling stops at the last row, the
 * spinner is hidden, and offset and total allow more; tapping a row opens SingleTransaction with
 * that row's map.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListChargesNew extends AppCompatActivity {

    private ProgressBar progressBarList;
    private JSONObject jsonListCharges, jsonUserData;
    /**
     * Accumulates every page in order, so a row's list position is also its index here, which the
     * click listener relies on.
     */
    private ArrayList<HashMap<String, Object>> chargesList = new ArrayList<>();
    private ListView myList;
    private String userId = "";
    /**
     * offset is the start index sent with the next request and grows by 25 after each successful
     * page; total is the server's count from the last response and stays 0 until the first
     * success.
     */
    private int offset = 0,total=0;
    /**
     * Created once, when the first page arrives, and updated in place for later pages.
     */
    private AdapterTransactions adapter;
    // Auth variables
    private final static String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        // Only this first load is referenced here, so the close button can cancel only it, not
        // loads started by scrolling.
        final getListCharges task = new getListCharges(ListChargesNew.this);

        ImageButton buttonClose = findViewById(R.id.btn_close_popup);

        // Close Button.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.cancel(true);
                finish();
            }
        });

        // Starting before the scroll listener is attached does no harm, because the listener does
        // nothing while adapter is still null.
        task.execute();

        myList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The condition requires idle scrolling, a first page loaded, no load showing the
            // spinner, and the last visible row, minus header and footer counts, at the adapter's
            // last index; with total 60, loads fire at offsets 25 and 50, then stop at 75, while a
            // total of 25 or less never pages.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A page still loading shows the spinner; a further stop at the bottom waits for it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && adapter != null && progressBarList.getVisibility() != View.VISIBLE && (myList.getLastVisiblePosition() - myList.getHeaderViewsCount() - myList.getFooterViewsCount()) >= (adapter.getCount() - 1) && (offset <= total) && total>25) {
                    progressBarList.setVisibility(View.VISIBLE);
                    // A new task each time, since an AsyncTask instance cannot be executed twice.
                    new getListCharges(ListChargesNew.this).execute();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * The result is the hashed token, or an empty string when anything in the token step throws.
     */
    private class getListCharges extends AsyncTask<String, Void, String> {

        private Context mContext;
        private View rootView;

        public getListCharges(Context context){
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... arg0) {
            String token="";
            JSONParser ph = new JSONParser();

            try{

                String deviceModel, osType = "android", osVersion, lang, appVersion;
                String timestamp = "0";
                String gesGetUserTokenCharges;
                JSONObject jsonUserToken;

                deviceModel = Uri.encode(Build.MODEL);
                osVersion = Uri.encode(Build.VERSION.RELEASE);
                lang = Locale.getDefault().getLanguage();
                appVersion = getResources().getString(R.string.version_number);

                gesGetUserTokenCharges = GlobalConst.gesGetUserToken + "userId=" + userId + "&deviceModel=" + deviceModel + "&osType=" + osType + "&osVersion=" + osVersion + "&lang=" + lang + "&appVersion=" + appVersion;

                jsonUserToken = ph.getJSONFromUrl(gesGetUserTokenCharges);

                // Reset to "0" here because the empty initial value is kept only for the error
                // path.
                token = "0";
                // Timestamp is only read once a token was returned
                if (jsonUserToken != null) {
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

                // Same input order as the charge history screen: timestamp, key, then token.
                token = Sha1.getHash(timestamp + PRIVATE_KEY + token);

            }catch (Throwable e) {
                Log.e("error", String.valueOf(e));
                // On failure the post below is still sent, just with an empty token.
                token = "";
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            // Runs on the UI thread; the post returns at once and the response arrives through the
            // handler below.
            postParametersToServer(token);


        }
        void postParametersToServer(String token) {

            // The client uses port 80 for http and port 443 for https.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams requestParams = new RequestParams();
            requestParams.put("userId", userId);
            requestParams.put("token", token);
            // The page size of 25 matches the step added to offset and the threshold in the scroll
            // listener.
            requestParams.put("limit", 25);
            // offset is read when the request is built and changes only after a successful
            // response, so a failed page is asked for again at the same offset.
            requestParams.put("offset", offset);

            String urlString = GlobalConst.gesUserTransactions;
            Log.e(" urlString", urlString);

            client.post(urlString, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Looks up the same spinner view as progressBarList; hiding it lets the scroll
                    // listener start the next page.
                    ProgressBar progressBar = ListChargesNew.this.findViewById(R.id.spinner);
                    progressBar.setVisibility(View.INVISIBLE);

                    // Decodes the body with the platform default charset, which is UTF-8 on
                    // Android.
                    String response = new String(responseBody);
                    Log.e("response", response);
                    try {
                        JSONObject object = new JSONObject(response);

                        // getInt throws when "total" is missing; the catch below then skips the
                        // page entirely, leaving offset unchanged.
                        total=object.getInt("total");

                        JSONArray jsonarray = object.getJSONArray("data");
                        Log.e("data", jsonarray.toString());

                        if (jsonarray != null) {

                            for (int i = 0; i < jsonarray.length(); i++) {

                                JSONObject jsonobject = jsonarray.getJSONObject(i);

                                HashMap<String, Object> map = new HashMap<>();
                                // opt methods keep a missing field from aborting the page: strings
                                // default to "", optLong gives 0 and optDouble gives NaN.
                                map.put("status", jsonobject.optString("status",""));
                                map.put("idPayTransaction", jsonobject.optLong("idPayTransaction"));
                                map.put("service", jsonobject.optString("service",""));
                                map.put("paymentMethod", jsonobject.optString("paymentMethod",""));
                                // Nested objects are stored as JSON text, so every value in the
                                // map is a String, Long or Double.
                                map.put("station", jsonobject.optJSONObject("station") != null ? jsonobject.optJSONObject("station").toString() : "");
                                map.put("additionalWalletCreditAutocharged", jsonobject.optJSONObject("additionalWalletCreditAutocharged") != null ? jsonobject.optJSONObject("additionalWalletCreditAutocharged").toString() : "");
                                map.put("currency", jsonobject.optString("currency",""));
                                map.put("totalEnergy", jsonobject.optDouble("totalEnergy"));
                                map.put("totalTime", jsonobject.optLong("totalTime"));
                                map.put("totalParking", jsonobject.optLong("totalParking"));
                                map.put("totalCost", jsonobject.optDouble("totalCost"));
                                map.put("totalParkingCost", jsonobject.optDouble("totalParkingCost"));
                                map.put("totalShippingCost", jsonobject.optDouble("totalShippingCost"));
                                map.put("linkPDF", jsonobject.optString("linkPDF",""));

                                String date = jsonobject.optString("dateTimeStartLocal","");
                                // An empty start time is stored as "" without parsing.
                                if(!date.equals("")) {
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date newFormatDate = null;
                                    try {
                                        newFormatDate = df.parse(date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // The local start time is parsed in the device zone and shown
                                    // as a full date with a short time; unparseable text is kept
                                    // as is.
                                    date = newFormatDate == null ? date : DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault()).format(newFormatDate);
                                }
                                map.put("dateTimeStartLocal", date);


                                // Replacing the T separator with a space and removing the trailing
                                // Z makes the UTC text match the pattern below.
                                date = jsonobject.optString("dateTimeUTC","").replace("T"," ").replace("Z","");
                                if(!date.equals("")) {
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // Parsing in UTC gives the correct instant, which the output
                                    // formatter then shows in the device's default zone.
                                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date newFormatDate = null;
                                    try {
                                        newFormatDate = df.parse(date);
                                        df.setTimeZone(TimeZone.getDefault());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    date = newFormatDate == null ? date : DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault()).format(newFormatDate);
                                }
                                map.put("dateTimeUTC", date);


                                // Added only after both dates are set, so each map is complete
                                // when it reaches the list.
                                chargesList.add(map);

                            }
                        }


                        // The first page creates and attaches the adapter; later pages hand the
                        // same accumulated list to the existing adapter and notify it.
                        if (offset == 0) {
                            adapter = new AdapterTransactions(ListChargesNew.this, chargesList);
                            myList.setAdapter(adapter);
                        } else {
                            Log.e("offset", String.valueOf(offset));
                            adapter.updateChargesList(chargesList);
                            adapter.notifyDataSetChanged();

                        }
                        // Advanced only after a page is parsed, so after three pages offset is 75.
                        offset = offset + 25;

                        // Set again on every page, each time replacing the previous listener with
                        // an equal one.
                        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                HashMap<String, Object> item = chargesList.get(position);

                                Intent singleTransactionIntent = new Intent(ListChargesNew.this, SingleTransaction.class);
                                // HashMap is Serializable and holds only strings and numbers, so
                                // the whole row can travel as one Intent extra.
                                singleTransactionIntent.putExtra("hashmap", item);
                                startActivity(singleTransactionIntent);
                                Log.e("item", String.valueOf(item));
                            }
                        });
                        Log.e("offsetnew", String.valueOf(offset));

                    } catch (Throwable t) {
                        Log.e("error", String.valueOf(t));
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // called when the request fails

                    ProgressBar progressBar = ListChargesNew.this.findViewById(R.id.spinner);
                    // With the spinner hidden and offset unchanged, the next idle scroll at the
                    // bottom requests the same page again.
                    progressBar.setVisibility(View.INVISIBLE);

                }
            });
        }
    }
}
