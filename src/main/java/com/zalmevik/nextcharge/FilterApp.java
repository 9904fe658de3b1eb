/*
 * Shows the stored filter list and, on leaving, sends the user's settings to the server before
 * closing. onCreate deserializes the "settings" preference into a list for AdapterSetting. The
 * on-screen back button and the system back key both call implementBack, which starts one
 * saveSettings task at a time. That task reads the settings object from the cached USERDATA JSON
 * in the background and posts it through GlobalFunctions.serviceApi. Then, on the UI thread, it
 * hides the spinner, shows a toast if the status is not OK and finishes the activity.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalmevik.nextcharge.app.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterApp extends Activity {
    /**
     * True from onPreExecute until onPostExecute. Those callbacks and the click and back handlers
     * all run on the UI thread, so a second back press during a save starts no second task.
     */
    private boolean asyncSave = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android only accepts window features requested
        // before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        setContentView(R.layout.filters);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ImageButton backButton = findViewById(R.id.buttonBackward);
        backButton.setOnClickListener(v -> implementBack());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String stored = settings.getString("settings", null);
        // A null or empty preference leaves the list without an adapter.
        if (stored != null && !stored.equalsIgnoreCase("")) {
            Object restored = SerializeObject.stringToObject(stored);
            // Only an ArrayList is accepted; any other deserialized type is ignored and the list
            // stays empty.
            if (restored instanceof ArrayList) {
                @SuppressWarnings("unchecked") ArrayList models = (ArrayList) restored;
                ListView dataListView = findViewById(R.id.list);
                AdapterSetting dataArrayAdapter = new AdapterSetting(this, models);
                dataListView.setAdapter(dataArrayAdapter);
            }
        }
    }

    /**
     * Replaces the default back action so the activity closes only after the save completes, in
     * onPostExecute.
     */
    public void onBackPressed() {
        implementBack();
    }

    void implementBack() {
        if (!asyncSave) {
            new saveSettings().execute();
        }
    }

    private class saveSettings extends AsyncTask<Context, Void, Void> {
        JSONObject jResponse = null;

        protected void onPreExecute() {
            asyncSave = true;
            ProgressBar spinner = findViewById(R.id.spinner);
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Context... arg0) {
            JSONObject jsonSettingsObject = null;
            // Settings come from user.data.settings in the cached profile; if USERDATA is absent
            // or any level is missing, jsonSettingsObject stays null.
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null) != null) {
                try {
                    JSONObject jsonProfile = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null));
                    try {
                        jsonSettingsObject = jsonProfile.getJSONObject("user").getJSONObject("data").getJSONObject("settings");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            HashMap<String, String> values = new HashMap<>();
            // A null settings object is sent as the text "null" by String.valueOf.
            values.put("settings", String.valueOf(jsonSettingsObject));
            jResponse = GlobalFunctions.serviceApi(FilterApp.this, "saveSettings", values);
            Log.i("SaveSettings", String.valueOf(values));
            return null;
        }

        protected void onPostExecute(Void unused) {
            asyncSave = false;
            ProgressBar spinner = findViewById(R.id.spinner);
            spinner.setVisibility(View.INVISIBLE);
            try {
                // The activity finishes below whether the status is OK or not; only the toast
                // differs.
                if (!jResponse.getString("status").equals("OK")) {
                    Toast errorToast = Toast.makeText(FilterApp.this, R.string.generic_error, Toast.LENGTH_LONG);
                    errorToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    errorToast.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finish();
        }
    }
}
