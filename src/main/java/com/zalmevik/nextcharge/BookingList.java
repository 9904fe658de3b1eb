/*
 * Shows the reservation time slots of one charging station for one day and lets the user pick a
 * free slot to book. onCreate reads the station identity and day from the "hashmap" intent extra,
 * shows the day in the locale's long date style, resolves a user id and starts HourList when the
 * network is up, while a Timer returns to MainActivity after three minutes unless it is canceled
 * first. HourList queries the getListReservationsStartToStop service in the background, turns each
 * returned slot into a map of display values in stationsList, then binds that list to
 * LazyAdapterHour on the UI thread. Tapping a slot whose "click" value is "true" asks for
 * confirmation, then cancels the timer and passes the merged station-and-slot map to BookNow.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingList extends Activity {

    /**
     * date is the "yyyy-MM-dd" day string from the intent, sent unchanged to the service;
     * chargeBoxIdentity is the station id sent as idStation.
     */
    public String date,uid,chargeBoxIdentity;
    public TextView select_day,select_hour;
    /**
     * Filled on the background thread in doInBackground and read on the UI thread afterwards; its
     * positions match the ListView rows, which the click listener relies on.
     */
    public ArrayList<HashMap<String, Object>> stationsList = new ArrayList<>();
    public ListView myList;
    LazyAdapterHour adapter;
    /**
     * Set to true when the response reports "not found"; nothing resets it, and onPostExecute
     * reads it to show the no-hours message.
     */
    public Boolean stato = false;
    /**
     * One Timer is shared by the auto-return task and the back, destroy and booking-confirmation
     * paths, which all cancel it; a canceled Timer cannot schedule again.
     */
    final Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.booking_list);

        //------------------------------------------------------------------------------------------
        // stop screen flip
        //------------------------------------------------------------------------------------------
        if ( getResources().getBoolean(R.bool.portrait_only) ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        myList = findViewById(R.id.list);
        // The list stays hidden until onPostExecute has bound the adapter, so no stale or empty
        // rows flash while loading.
        myList.setVisibility(View.INVISIBLE);
        select_day = findViewById(R.id.selected_day);
        select_hour = findViewById(R.id.select_hour);


        stationsList.clear();
        // The caller must pass a "hashmap" extra holding "chargeBoxIdentity" and "date";
        // requireNonNull throws a NullPointerException if either is missing.
        HashMap<String, Object> dictionaryStationPosition = (HashMap<String, Object>) getIntent().getSerializableExtra("hashmap");
        chargeBoxIdentity = Objects.requireNonNull(dictionaryStationPosition.get("chargeBoxIdentity")).toString();
        date = Objects.requireNonNull(dictionaryStationPosition.get("date")).toString();

        // The incoming date must match yyyy-MM-dd; it is parsed here and shown again in the device
        // locale's long date style.
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dataformat = DateFormat.getDateInstance(DateFormat.LONG,Locale.getDefault());

        Date dataFormattata = null;
        try {
            dataFormattata = outputFormat.parse(date);
        } catch (ParseException ignored) {
        }
        String dataPatched = dataformat.format(dataFormattata);
        select_day.setText(dataPatched);

        // The id comes from the "UID" key in default shared preferences; when that key is absent
        // the literal "generate" is used instead.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null) != null) {
            uid = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null);
        } else {
            uid = "generate";
        }

        // Check network availability
        if (CheckNetwork.isInternetAvailable(this)) {
            stationsList.clear();
            new HourList().execute();
        }  else {
            Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_LONG).show();
        }


        // after three minutes go back to the main activity and refresh it
        timer.schedule(new TimerTask() {
            public void run() {

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                ((GlobalVar) getApplication()).setRefresh(true);
                startActivity(intent);

                BookingList.this.finish();

            }
        }, 180000);
    }


    @Override
    public void onBackPressed() {
        // Canceling here keeps the three-minute task from reopening MainActivity after the user
        // has already left.
        timer.cancel();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen ends, its timer thread ends with it.
        timer.cancel();
    }

     //----------------------------------------------------------------------------------------------
     //   Async Task to get the booking hours of the station
     //----------------------------------------------------------------------------------------------
    private class HourList extends AsyncTask<Context, Void, Void> {

            /**
             * Built with the activity as context when the task object is created, before
             * onPreExecute shows it.
             */
            private final ProgressDialog dialog = new ProgressDialog(BookingList.this);

            /**
             * progress dialog to show user that the hours are loading.
             */
            @Override
            protected void onPreExecute() {
                this.dialog.setMessage(getString(R.string.operation));
                this.dialog.setCancelable(true);
                // Canceling the dialog calls cancel(true) on the task; AsyncTask then skips
                // onPostExecute, so the list is never bound and stays invisible.
                this.dialog.setOnCancelListener(cancelListener);
                this.dialog.show();
            }

            /**
             * progress dialog and asynk stop when the dialog is canceled.
             */
            DialogInterface.OnCancelListener cancelListener = dialog -> HourList.this.cancel(true);

            /**
             * Method to load the reservation slots of the station for the selected day
             */
            @Override
            protected Void doInBackground(Context... params) {

                // The request carries only the station id and the raw yyyy-MM-dd day.
                HashMap<String, String> data = new HashMap<>();
                data.put("idStation", chargeBoxIdentity);
                data.put("date", date);

                JSONObject jsonObject = GlobalFunctions.serviceApi(BookingList.this, "getListReservationsStartToStop", data);

                // A null response adds no rows and leaves stato false, so the list later shows
                // empty with no message.
                if (jsonObject != null) {
                    try {
                        // If reservationsStation is the string "not found", the getJSONArray call
                        // below throws a JSONException, which the catch absorbs, so no rows are
                        // added; a missing "status" key is absorbed the same way.
                        if (jsonObject.getString("status").equals("not found") || jsonObject.getString("reservationsStation").equals("not found")){
                            stato = true;
                        }

                        JSONArray reservationsStation = jsonObject.getJSONArray("reservationsStation");
                        for (int i =0; i<reservationsStation.length(); i++){

                            JSONObject statusstation = reservationsStation.getJSONObject(i);
                            HashMap<String, Object> map = new HashMap<>();
                            // statusConnectors may come as an empty string instead of an array;
                            // either way the row stores JSON text, "[]" when there are none.
                            if (!statusstation.getString("statusConnectors").equals("")) {
                                JSONArray statusConnectors = statusstation.getJSONArray("statusConnectors");
                                map.put("status_connectors", statusConnectors.toString());

                            }else {
                                map.put("status_connectors", "[]");
                            }

                            String dateStart = statusstation.getString("dateTimeStart");
                            map.put("dateStart", dateStart);

                            // dateTimeStart is expected as "yyyy-MM-dd HH:mm:ss" with one space;
                            // the split yields day and time, and substring(0,5) keeps HH:mm, e.g.
                            // "08:30:00" becomes "08:30", then shown as "8:30 AM" under a US
                            // English locale.
                            String[] splitList = dateStart.split(" ");
                            String day_start = String.valueOf(splitList[0]);
                            map.put("day_start", day_start);

                            String time_start = String.valueOf(splitList[1]).substring(0,5);    // HH:mm

                            // One parser per row; the same instance also parses the end time
                            // below.
                            SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
                            Date dataStart = null;
                            try {
                                dataStart = hour.parse(time_start);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                            time_start = timeFormat.format(dataStart);

                            map.put("data_time_start", time_start);

                            String dateEnd = statusstation.getString("dateTimeStop");
                            map.put("dateEnd", dateEnd);

                            String[] splitList_E = dateEnd.split(" ");
                            String day_end = String.valueOf(splitList_E[0]);
                            map.put("day_end", day_end);

                            String time_end = String.valueOf(splitList_E[1]).substring(0,5);    // HH:mm

                            // falls back to the start time when the end time can't be parsed
                            Date dataEnd = dataStart;
                            try {
                                dataEnd = hour.parse(time_end);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            time_end = timeFormat.format(dataEnd);

                            map.put("data_time_end", time_end);

                            // Each known statusStation value sets an icon, a label, a hex color
                            // and a click flag; only "available" sets click to "true", so only
                            // those rows can start a booking. "duplicate" and "reserved" share the
                            // same icon and color.
                            String status = statusstation.getString("statusStation");


                            if (status.equals("available")) {

                                map.put("image", R.drawable.icon_ava_circle);
                                map.put("availability", getString(R.string.available));
                                map.put("color", "#0EB553");
                                map.put("click", "true");

                            }

                            else if (status.equals("occupied")) {
                                map.put("image", R.drawable.icon_busy_circle);
                                map.put("availability", getString(R.string.occupied));
                                map.put("color", "#FF7F00");
                                map.put("click", "false");

                            }

                            else if (status.equals("duplicate")) {
                                map.put("image", R.drawable.icon_res_circle);
                                map.put("availability", getString(R.string.duplicate));
                                map.put("color", "#001D8E");
                                map.put("click", "false");
                            }

                            else if (status.equals("maintenance")) {
                                map.put("image", R.drawable.icon_man_circle);
                                map.put("availability", getString(R.string.maintenance));
                                map.put("color", "#663300");
                                map.put("click", "false");

                            }

                            else if (status.equals("reserved")){    // reserved
                                map.put("image", R.drawable.icon_res_circle);
                                map.put("color", "#001D8E");
                                map.put("availability", getString(R.string.reserved));
                                map.put("click", "false");

                            }

                            else if (status.equals("planning")){    // planning
                                map.put("image", R.drawable.icon_plan_circle);
                                map.put("color", "#970097");
                                map.put("availability", getString(R.string.planning));
                                map.put("click", "false");

                            }

                            else if (status.equals("unavailable")){
                                map.put("image", R.drawable.icon_una_circle);
                                map.put("color", "#ff0000");
                                map.put("availability", getString(R.string.unavailable));
                                map.put("click", "false");

                            }

                            else {
                                map.put("image", R.drawable.icon_unknown_circle);
                                map.put("color", "#007FFF");
                                map.put("availability", "");
                                map.put("click", "false");


                            }


                            // Kept in the row map, so it reaches BookNow through the merged map
                            // when this slot is chosen.
                            String timeLimitBook = statusstation.getString("timeLimitBook");
                            map.put("timeLimitBook", timeLimitBook);

                            // A JSONException partway through the array keeps the rows already
                            // added, so the list can be partial.
                            stationsList.add(map);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }

        /**
         * Method called after the json task.
         */
        @Override
        protected void onPostExecute(Void result) {

            // Dismissed first so the dialog does not stay over the finished list.
            if (this.dialog.isShowing())
                this.dialog.dismiss();

            // onPostExecute already runs on the UI thread, so this block executes immediately
            // rather than being queued.
            runOnUiThread(() -> {

                myList = findViewById(R.id.list);
                adapter = new LazyAdapterHour(BookingList.this,stationsList);
                myList.setAdapter(adapter);

                // check the list in order to find the selected station
                myList.setOnItemClickListener((parent, view, position, id) -> {

                    // The row's keys are merged into the station map read again from the intent,
                    // so same-named keys take the slot's values and the result carries both
                    // station and slot fields.
                    HashMap<String, Object> selectedItem = (HashMap<String, Object>) getIntent().getSerializableExtra("hashmap");

                    // Add the selected item from the listview to the station data
                    selectedItem.putAll(stationsList.get(position));
                    // Rows whose click flag is "false" do nothing when tapped.
                    if(Objects.requireNonNull(selectedItem.get("click")).equals("true")){

                        // Row dates keep their seconds, so they are parsed with the full pattern
                        // and then shown as the locale's long date plus short time.
                        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dataInizio = null;
                        try {
                            dataInizio = outputFormat.parse(Objects.requireNonNull(selectedItem.get("dateStart")).toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }                       DateFormat dataformat = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT,Locale.getDefault());
                        String inizio = dataformat.format(dataInizio);

                        // falls back to the start date when the end date can't be parsed
                        Date dataFine = dataInizio;
                        try {
                            dataFine = outputFormat.parse(Objects.requireNonNull(selectedItem.get("dateEnd")).toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dataformat = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT,Locale.getDefault());
                        String fine = dataformat.format(dataFine);

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(BookingList.this);
                        builder.setTitle(getString(R.string.booking_details));
                        builder.setMessage(getString(R.string.start)+ "\n" + inizio +"\n"+ getString(R.string.end) +"\n" + fine +"\n"+ getString(R.string.do_you_wont_to_continue));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {

                            // The timer is canceled before leaving so the three-minute return
                            // cannot pull the user out of BookNow; this screen is not finished, so
                            // going back from BookNow lands here again.
                            timer.cancel();
                            Intent intent = new Intent(BookingList.this,BookNow.class);
                            intent.putExtra("hashmap", selectedItem);
                            startActivity(intent);
                        });
                        // Declining only closes the dialog; the user stays on the list and can
                        // pick another slot.
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
                        builder.show();

                    }

                });

                // Shown only once the adapter is set, matching the invisible state from onCreate.
                myList.setVisibility(View.VISIBLE);

                // The message appears only when the service reported "not found" for the station
                // or its reservations.
                if(stato) select_hour.setText(R.string.no_hour_available);

            });
        }
    }
}
