/*
 * Collects a card shipping address, sends it to the "cardShippingOptions" service and, on success,
 * opens AddCardRecharge with the options the service returned. On start the form is prefilled from
 * the "CardShippingAddress" preference, and the Next button appears only while the name, surname,
 * street, city and zip fields are each longer than one character. Text watchers copy all six
 * fields into shared static strings, which the background task later reads. Tapping Next first
 * requires a digit in the street, then runs GetDataShipping. That task writes the response array
 * into data before its UI-thread callback reads it and saves the address back to preferences.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShippingRfidAddress extends AppCompatActivity {

    private String userId = "";
    /**
     * Response array from the service; it is assigned in doInBackground only when the status is
     * "OK" and read in onPostExecute to build the next activity's extras.
     */
    private JSONArray data = null;
    /**
     * Static, so these values outlive a single instance of the activity within the process; the
     * watchers write them on the UI thread and GetDataShipping reads them in the background.
     */
    private static String name, surname, street, city, zip, phone;

    /**
     * Encodes the input as UTF-8 bytes, then decodes those bytes as ISO-8859-1, so each byte
     * becomes one char: "é" (two UTF-8 bytes) comes out as two characters. It returns null only if
     * an encoding is unsupported, and a null input throws NullPointerException from getBytes.
     */
    public static String convertToUTF8(String in) {
        String out = null;
        try {
            out = new String(in.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws when
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rfid);
        getWindow().setStatusBarColor(Color.parseColor("#037EFF"));
        // The portrait lock depends on a boolean resource, so it can differ by device
        // configuration.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final EditText editTextName=findViewById(R.id.editTextName);
        final EditText editTextSurname=findViewById(R.id.editTextSurname);
        final EditText editTextStreet=findViewById(R.id.editTextStreet);
        final EditText editTextCity=findViewById(R.id.editTextCity);
        final EditText editTextZip=findViewById(R.id.editTextZip);
        final EditText editTextPhone=findViewById(R.id.editTextPhone);

        final ImageButton buttonNext=findViewById(R.id.buttonNext);
        ImageButton cancel=findViewById(R.id.buttonClose);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hidden until the prefill or a watcher finds all five required fields long enough.
        buttonNext.setVisibility(View.INVISIBLE);
        Window window = this.getWindow();
        // Pans the window instead of resizing it when the soft keyboard opens, so the focused
        // field stays visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Reads the JSON saved by onPostExecute after an earlier successful request; missing keys
        // fall back to "" through optString.
        if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("CardShippingAddress", null)!=null){
            String json = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("CardShippingAddress", null);
            if(json!=null){
                try {
                    JSONObject jsonshipping = new JSONObject(json);
                    editTextName.setText(jsonshipping.optString("name",""));
                    editTextSurname.setText(jsonshipping.optString("surname",""));
                    editTextStreet.setText(jsonshipping.optString("street",""));
                    editTextCity.setText(jsonshipping.optString("city",""));
                    editTextZip.setText(jsonshipping.optString("zip",""));
                    editTextPhone.setText(jsonshipping.optString("phone",""));

                    // Copies the prefilled text into the statics so tapping Next without any
                    // further edit still sends the saved address.
                    name = editTextName.getText().toString();
                    surname = editTextSurname.getText().toString();
                    street = editTextStreet.getText().toString();
                    city = editTextCity.getText().toString();
                    zip = editTextZip.getText().toString();
                    phone = editTextPhone.getText().toString();
                    // Each of the five required fields needs at least two characters, while phone
                    // is not checked: a zip of "1" keeps Next hidden, and "12" shows it once the
                    // other four also pass.
                    if (editTextName.length() > 1 && editTextSurname.length() > 1 && editTextStreet.length() > 1 && editTextCity.length() > 1 && editTextZip.length() > 1) {
                        buttonNext.setVisibility(View.VISIBLE);
                    } else {
                        buttonNext.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {

                }
            }
        }
        // Each watcher re-reads all six fields rather than only its own, so after any edit to a
        // watched field every static reflects the current form.
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                name = editTextName.getText().toString();
                surname = editTextSurname.getText().toString();
                street = editTextStreet.getText().toString();
                city = editTextCity.getText().toString();
                zip = editTextZip.getText().toString();
                phone = editTextPhone.getText().toString();

                if (editTextName.length() > 1 && editTextSurname.length() > 1 && editTextStreet.length() > 1 && editTextCity.length() > 1 && editTextZip.length() > 1) {
                    buttonNext.setVisibility(View.VISIBLE);
                } else {
                    buttonNext.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Same logic as the name watcher; only the field it is attached to differs.
        editTextSurname.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                name = editTextName.getText().toString();
                surname = editTextSurname.getText().toString();
                street = editTextStreet.getText().toString();
                city = editTextCity.getText().toString();
                zip = editTextZip.getText().toString();
                phone = editTextPhone.getText().toString();

                if (editTextName.length() > 1 && editTextSurname.length() > 1 && editTextStreet.length() > 1 && editTextCity.length() > 1 && editTextZip.length() > 1) {
                    buttonNext.setVisibility(View.VISIBLE);
                } else {
                    buttonNext.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        editTextStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                name = editTextName.getText().toString();
                surname = editTextSurname.getText().toString();
                street = editTextStreet.getText().toString();
                city = editTextCity.getText().toString();
                zip = editTextZip.getText().toString();
                phone = editTextPhone.getText().toString();
                if (editTextName.length() > 1 && editTextSurname.length() > 1 && editTextStreet.length() > 1 && editTextCity.length() > 1 && editTextZip.length() > 1) {
                    buttonNext.setVisibility(View.VISIBLE);
                } else {
                    buttonNext.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        editTextCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                name = editTextName.getText().toString();
                surname = editTextSurname.getText().toString();
                street = editTextStreet.getText().toString();
                city = editTextCity.getText().toString();
                zip = editTextZip.getText().toString();
                phone = editTextPhone.getText().toString();
                if (editTextName.length() > 1 && editTextSurname.length() > 1 && editTextStreet.length() > 1 && editTextCity.length() > 1 && editTextZip.length() > 1) {
                    buttonNext.setVisibility(View.VISIBLE);
                } else {
                    buttonNext.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Zip watcher; because every watcher uses the same check, clearing any one required field
        // hides Next immediately.
        editTextZip.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                name = editTextName.getText().toString();
                surname = editTextSurname.getText().toString();
                street = editTextStreet.getText().toString();
                city = editTextCity.getText().toString();
                zip = editTextZip.getText().toString();
                phone = editTextPhone.getText().toString();
                if (editTextName.length() > 1 && editTextSurname.length() > 1 && editTextStreet.length() > 1 && editTextCity.length() > 1 && editTextZip.length() > 1) {
                    buttonNext.setVisibility(View.VISIBLE);
                } else {
                    buttonNext.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Phone is read again here because no watcher tracks it; a cleared field sends an
                // empty phone.
                phone = editTextPhone.getText().toString();
                // matches() must match the whole string, and ".*\\d.*" does so when at least one
                // digit appears anywhere: "Main St 5" proceeds, while "Main St" opens the dialog.
                if(street.matches(".*\\d.*")) {
                    // Street contains a house number
                    new GetDataShipping().execute(new Context[0]);

                } else {
                    // The dialog shows the street as entered so the user can see why it was
                    // rejected.
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(ShippingRfidAddress.this);
                    // Not cancelable, so the negative button is the only way to dismiss it.
                    alertDialogBuilder.setCancelable(false);
                    // set title
                    alertDialogBuilder.setTitle(R.string.user_rfid_title_address_alert_number);
                    //message
                    alertDialogBuilder.setMessage(street);
                    // set negative button: go back to editing the street
                    alertDialogBuilder.setNegativeButton(R.string.button_update_st,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            // Places the cursor after the existing text before focusing, so the
                            // user can append the house number directly.
                            editTextStreet.setSelection(editTextStreet.getText().length());
                            editTextStreet.requestFocus();
                        }
                    });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // get the window
                    Window window = alertDialog.getWindow();
                    // set gravity of the window
                    window.getAttributes().gravity = Gravity.CENTER;
                    // show alert dialog
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Sends the shipping address and requests the card shipping options
     */
    private class GetDataShipping extends AsyncTask<Context, Void, String> {
        private final ProgressBar progressBar;
        private final RelativeLayout blur;

        {
            // The instance initializer runs when the task is constructed in the Next click
            // handler, looking up the enclosing activity's spinner and blur overlay.
            progressBar = findViewById(R.id.spinner);
            blur = findViewById(R.id.blur_layout);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; the overlay covers the form while the call
            // is in progress.
            progressBar.setVisibility(View.VISIBLE);
            blur.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Context... params) {
			/*
			 * Parameters
			 */
            HashMap<String, String> keyValue = new HashMap<String, String>();
            // Keys are the names the service expects: street goes out as "address", zip as
            // "postCode", and country is always sent empty.
            keyValue.put("name", name);
            keyValue.put("surname", surname);
            keyValue.put("address", street);
            keyValue.put("postCode", zip);
            keyValue.put("city", city);
            keyValue.put("country","");
            keyValue.put("phone",phone);

            // The service call runs on the background thread; a null response skips parsing and
            // leaves the result at "NG".
            JSONObject json = GlobalFunctions.serviceApi(ShippingRfidAddress.this,"cardShippingOptions",keyValue);
            // "NG" is the default, so any path that does not read a status reports a generic
            // error.
            String result="NG";
            if (json != null) {
                try {
                    try{
                        // Whatever status string the service sends becomes the result; if the key
                        // is missing, getString throws, the exception is caught below, and the
                        // result stays "NG".
                        result = json.getString("status");
                        if (result.equals("OK")) {
                            data = json.getJSONArray("data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Throwable t) {
                    // Catches any other failure while reading the response and logs the raw JSON
                    // text.
                    Log.e("Next Charge", "Could not parse malformed JSON: \"" + json.toString() + "\"");
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner and overlay are hidden for every outcome before the result is examined.
            progressBar.setVisibility(View.INVISIBLE);
            blur.setVisibility(View.INVISIBLE);
            if (result.equals("OK")) {
                // Stores the address under the same keys onCreate reads back, so the next visit to
                // this screen is prefilled.
                JSONObject jsonshipping = new JSONObject();
                try {
                    jsonshipping.put("name",name);
                    jsonshipping.put("surname",surname);
                    jsonshipping.put("street",street);
                    jsonshipping.put("city",city);
                    jsonshipping.put("zip",zip);
                    jsonshipping.put("phone",phone);
                    // apply() commits the preference asynchronously and does not block the UI
                    // thread.
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("CardShippingAddress",jsonshipping.toString()).apply();
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                // Starts the next step with the returned array serialized as a string; this
                // activity is not finished, so Back returns to the filled form.
                Intent intent = new Intent(ShippingRfidAddress.this, AddCardRecharge.class);
                Bundle parameters = new Bundle();
                parameters.putString("ShippingAddress", data.toString());
                parameters.putString("mode", "getCard");
                intent.putExtras(parameters);
                startActivity(intent);
            } else if (result.equals("NG")) {
                // Error
                final Toast toastG = Toast.makeText(ShippingRfidAddress.this, getString(R.string.generic_error), Toast.LENGTH_LONG);
                // Centers the toast on screen instead of using its default position.
                toastG.setGravity(Gravity.CENTER, 0, 0);
                toastG.show();
            } else {
                // Other status message
                // Error
                final Toast toastG = Toast.makeText(ShippingRfidAddress.this, getString(R.string.generic_error), Toast.LENGTH_LONG);
                toastG.setGravity(Gravity.CENTER, 0, 0);
                toastG.show();
            }
        }
    }
}
