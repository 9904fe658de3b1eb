/*
 * Shows a user's billing details for invoices, loads the saved values from a web service when it
 * opens, and sends them back when the user confirms a save. onCreate wires the views, fills the
 * country spinner from the device's locales and starts getInvoiceSetting in load mode; its
 * onPostExecute fills the form and clears firstTime. Every text field and the spinner re-run the
 * same completeness check, which shows or hides the save button and sets the shared save flag.
 * onBackPressed reads that flag to offer saving, and a positive answer sets saveRequested and runs
 * getInvoiceSetting again, now in save mode. Once firstTime is cleared, an 11-digit VAT number
 * with Italy selected starts getUserBillingAutocomplete, which copies each non-empty value of the
 * service reply into the form.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Invoice extends Activity {
    private Switch switchInvoice;
    private Button buttonSave;
    private RelativeLayout invoiceBackground;
    private Spinner spinnerCountry;
    private TextView labelSurname, labelCompany, labelVat, labelStreet, labelCity, labelPostalCode, labelTax, labelEmail, labelCodiceDestinatario;

    private String token;
    private String uid;

    /**
     * Stays true until the first getInvoiceSetting finishes. While it is true, VAT edits never
     * start the autocomplete lookup, so the form being filled from loaded data does not fire a
     * lookup. A save sent while it is true posts billingInvoice "1" whatever the switch shows.
     */
    private Boolean firstTime = true;
    /**
     * Chooses the mode of getInvoiceSetting. The save dialog's positive button sets it to true,
     * and only a successful save resets it to false.
     */
    private Boolean saveRequested = false;
    /**
     * Set by each completeness check and cleared after loaded data is shown. onBackPressed asks
     * about saving only while it is true. It starts true, so the prompt appears if no check has
     * run yet.
     */
    private Boolean save = true;

    /**
     * Each reply is written in a task's background step and read in that task's onPostExecute. The
     * two tasks keep their replies in separate fields, so they do not overwrite each other's.
     */
    private JSONObject jsonSettingInvoice, jsonUserDataVat;
    /**
     * Holds the sorted display-country names. onPostExecute also uses it to turn a loaded country
     * name back into a spinner position.
     */
    private ArrayAdapter<String> adapter;

    private EditText editVat,
            editTax,
            editCompany,
            editSurname,
            editStreet,
            editCity,
            editPostalCode,
            editEmail,
            editCodiceDestinatario;

	private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
        setContentView(R.layout.invoice);
        if (getResources().getBoolean(R.bool.portrait_only)) {    //check if smartphone screen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        editVat = findViewById(R.id.editVat);
        editTax = findViewById(R.id.editTax);
        editCompany = findViewById(R.id.editCompany);
        editSurname = findViewById(R.id.editSurname);
        editStreet = findViewById(R.id.editStreet);
        editCity = findViewById(R.id.editCity);
        editPostalCode = findViewById(R.id.editPostalCode);
        editEmail = findViewById(R.id.editEmail);
        editCodiceDestinatario = findViewById(R.id.editCodiceDestinatario);

        labelVat = findViewById(R.id.labelVat);
        labelTax = findViewById(R.id.labelTax);
        labelCompany = findViewById(R.id.labelCompany);
        labelSurname = findViewById(R.id.labelSurname);
        labelStreet = findViewById(R.id.labelStreet);
        labelCity = findViewById(R.id.labelCity);
        labelPostalCode = findViewById(R.id.labelPostalCode);
        labelEmail = findViewById(R.id.labelEmail);
        labelCodiceDestinatario = findViewById(R.id.labelCodiceDestinatario);

        switchInvoice = findViewById(R.id.switchInvoice);
        buttonSave = findViewById(R.id.buttonSave);
        invoiceBackground = findViewById(R.id.invoiceBackground);
        spinnerCountry = findViewById(R.id.spinnerCountry);

        // The save button stays hidden until a completeness check passes.
        buttonSave.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Besides the completeness check, this listener alone can start the server lookup by VAT
        // number. For example, "01234567890" with Italy selected is 11 characters, all of them
        // digits, so it starts a lookup. "IT01234567" fails the digit match and starts none.
        editVat.addTextChangedListener(new TextChangedListener<EditText>(editVat) {
            public void onTextChanged(EditText target, Editable s) {
                // The lookup is skipped until the first load has finished. Otherwise the setText
                // calls that fill the form from saved data would start lookups of their own.
                if (!firstTime) {
                    // chiamo il webservice
                    if (editVat.getText().toString().trim().matches("[0-9]+") && editVat.getText().toString().trim().length() == 11 && getCountryCode(spinnerCountry.getSelectedItem().toString().trim()).equals("IT"))
                        new getUserBillingAutocomplete(Invoice.this).execute();
                }

                // The form counts as complete when the VAT number or the tax code has at least 2
                // characters after trimming, company, street, city and postal code each have at
                // least 2, and the email passes isEmailValid. Surname and recipient code are not
                // checked. For example, VAT "1" with tax code "AB" passes the first clause. A pass
                // also re-enables the switch.
                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
            }
        });

        // This is the same check as in the VAT listener. It is copied into every text listener and
        // the spinner listener, so editing any field re-evaluates the whole form. Changing the
        // rule means changing every copy.
        editTax.addTextChangedListener(new TextChangedListener<EditText>(editTax) {
            public void onTextChanged(EditText target, Editable s) {
                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
            }
        });

        editCompany.addTextChangedListener(new TextChangedListener<EditText>(editCompany) {
            public void onTextChanged(EditText target, Editable s) {
                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
            }
        });

        editStreet.addTextChangedListener(new TextChangedListener<EditText>(editStreet) {
            public void onTextChanged(EditText target, Editable s) {
                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
            }
        });

        editCity.addTextChangedListener(new TextChangedListener<EditText>(editCity) {
            public void onTextChanged(EditText target, Editable s) {
                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
            }
        });

        editPostalCode.addTextChangedListener(new TextChangedListener<EditText>(editPostalCode) {
            public void onTextChanged(EditText target, Editable s) {

                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
            }
        });

        editEmail.addTextChangedListener(new TextChangedListener<EditText>(editEmail) {
            public void onTextChanged(EditText target, Editable s) {
                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
            }
        });

        // The recipient code is not part of the rule, but editing it still re-runs the check.
        editCodiceDestinatario.addTextChangedListener(new TextChangedListener<EditText>(editCodiceDestinatario) {
            public void onTextChanged(EditText target, Editable s) {
                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
            }
        });

        // Italy limits VAT input to digits and shows the recipient code field. Any other country
        // allows text and hides the field with INVISIBLE, which keeps its layout space.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (getCountryCode(spinnerCountry.getSelectedItem().toString().trim()).equals("IT")) {
                    editVat.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editCodiceDestinatario.setVisibility(View.VISIBLE);
                    labelCodiceDestinatario.setVisibility(View.VISIBLE);
                } else {
                    editVat.setInputType(InputType.TYPE_CLASS_TEXT);
                    editCodiceDestinatario.setVisibility(View.INVISIBLE);
                    labelCodiceDestinatario.setVisibility(View.INVISIBLE);
                }

                if (
                        ((editVat.getText().toString().trim().length() >= 2) || (editTax.getText().toString().trim().length() >= 2))
                                && editCompany.getText().toString().trim().length() >= 2
                                && editStreet.getText().toString().trim().length() >= 2
                                && editCity.getText().toString().trim().length() >= 2
                                && editPostalCode.getText().toString().trim().length() >= 2
                                && isEmailValid(editEmail.getText().toString().trim())
                        ) {
                    buttonSave.setVisibility(View.VISIBLE);
                    switchInvoice.setEnabled(true);
                    save = true;
                } else {
                    buttonSave.setVisibility(View.GONE);
                    save = false;
                }
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Builds one entry per distinct, non-empty display-country name across all available
        // locales, named in the device's language. Locales without a country give "" and are
        // dropped. Duplicates are removed by a linear contains check.
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        // The case-insensitive sort keeps names that differ only in case next to each other.
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(R.layout.custom_spinner);
        spinnerCountry.setAdapter(adapter);

        // Preselects the device's own country by its display name; a locale with no country
        // keeps the first entry.
        spinnerCountry.setSelection(Math.max(0, adapter.getPosition(Locale.getDefault().getDisplayCountry())));

        // Stays "generate" unless the preferences hold a "UID" string.
        uid = "generate";
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null) != null) {
            uid = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null);
        }
        // USERDATA is a JSON string. Only user.data.email is used, to prefill the email field. A
        // parse error or a missing "user" or "data" object is caught and printed, and the email is
        // left unchanged.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null) != null) {
            try {
                JSONObject jsonUserData;
                JSONObject userMetaData;

				jsonUserData = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null));

                userMetaData = jsonUserData.getJSONObject("user").getJSONObject("data");
                // This setText already fires the email listener, so the completeness check runs
                // here.
                editEmail.setText(userMetaData.optString("email", "").trim());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ImageButton btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The close and save buttons both go through onBackPressed, so each one shows the
                // save prompt while save is true.
                onBackPressed();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        switchInvoice.setEnabled(true);
        // Recolors the background and changes the label for the new state, then re-checks the form
        // with a stricter VAT/tax threshold of 3 characters. Unlike the text listeners, it can
        // only show the button and set save; it never hides the button. For example, VAT "12" with
        // an empty tax code matches the first condition, so nothing changes.
        switchInvoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView textEnable = findViewById(R.id.textEnable);
                if (!isChecked) {
                    invoiceBackground.setBackgroundColor(Color.parseColor("#F5F5F5"));
                    textEnable.setText(R.string.invoice_disabled);
                    // The empty branch leaves the button and save untouched when the form is
                    // incomplete.
                    if (((editVat.getText().toString().trim().length() < 3) && (editTax.getText().toString().trim().length() < 3))
                            || editCompany.getText().toString().trim().length() < 2
                            || editStreet.getText().toString().trim().length() < 2
                            || editCity.getText().toString().trim().length() < 2
                            || editPostalCode.getText().toString().trim().length() < 2
                            || !isEmailValid(editEmail.getText().toString().trim())) {
                    } else {
                        buttonSave.setVisibility(View.VISIBLE);
                        save = true;
                    }
                } else {
                    invoiceBackground.setBackgroundColor(Color.parseColor("#FFF3F3"));
                    textEnable.setText(R.string.invoice_enabled);
                    if (((editVat.getText().toString().trim().length() < 3) && (editTax.getText().toString().trim().length() < 3))
                            || editCompany.getText().toString().trim().length() < 2
                            || editStreet.getText().toString().trim().length() < 2
                            || editCity.getText().toString().trim().length() < 2
                            || editPostalCode.getText().toString().trim().length() < 2
                            || !isEmailValid(editEmail.getText().toString().trim())) {
                    } else {
                        buttonSave.setVisibility(View.VISIBLE);
                        save = true;
                    }
                }
            }
        });

        // Applies the Italy-dependent input type and visibility for the current selection right
        // away, matching what onItemSelected does.
        if (getCountryCode(spinnerCountry.getSelectedItem().toString().trim()).equals("IT")) {
            editVat.setInputType(InputType.TYPE_CLASS_NUMBER);
            labelCodiceDestinatario.setVisibility(View.VISIBLE);
            editCodiceDestinatario.setVisibility(View.VISIBLE);
        } else {
            editVat.setInputType(InputType.TYPE_CLASS_TEXT);
            labelCodiceDestinatario.setVisibility(View.INVISIBLE);
            editCodiceDestinatario.setVisibility(View.INVISIBLE);
        }

        // saveRequested is still false here, so this task loads the saved data.
        new getInvoiceSetting(this).execute();
    }

    @Override
    public void onBackPressed() {

        // Without changes (save false), back exits at once. Otherwise the user chooses between
        // saving and exiting.
        if (save) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.ask_to_save_changes);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This flag must be set before the task is built. The task's field
                    // initializers snapshot the form at construction, and doInBackground reads the
                    // flag to pick save mode.
                    saveRequested = true;
                    new getInvoiceSetting(Invoice.this).execute();
                }
            });
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Exit closes the screen without sending the form.
                    finish();
                }
            });
            builder.show();
        } else
            finish();
    }

    /**
     * Prendo il codice del Paese
     */
    public String getCountryCode(String cntry) {
        // Rebuilds, on every call, a map from the display name in the default locale to the
        // two-letter ISO code, then looks up the spinner's name. On an English device, "Italy"
        // gives "IT". Names that are not in the map give "". The spinner names come from
        // getDisplayCountry in the same default locale, so they line up with the keys.
        String[] countryCodes = Locale.getISOCountries();

        // If two codes share a display name, the later code overwrites the earlier one.
        Map<String, String> codes = new HashMap<String, String>();
        for (String countryCode : countryCodes) {
            Locale locale = new Locale("", countryCode);
            codes.put(locale.getDisplayCountry(), countryCode);
        }

        // Kosovo: codice XK. A region of the list that is no ISO country (e.g. "Europe") gives "".
        if (cntry.equals("Kosovo")) {
            return "XK";
        } else
            return codes.containsKey(cntry) ? codes.get(cntry) : "";
    }

    // Valido la email
    public static boolean isEmailValid(String email) {
        String regExpn =
                "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        // The pattern is compiled on every call, which happens on every keystroke in each listened
        // field.
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        if (matcher.matches())
            return true;
        else
            return false;
    }

    // our listener class extends TextWatcher
    public abstract class TextChangedListener<T> implements TextWatcher {
        /**
         * The view this listener was built for, handed back to the subclass with each change.
         */
        private T target;

        public TextChangedListener(T target) {
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * The subclass is called only once the change is complete, with its own view and the final
         * text. The before and during hooks do nothing.
         */
        @Override
        public void afterTextChanged(Editable s) {
            this.onTextChanged(target, s);
        }

        public abstract void onTextChanged(T target, Editable s);
    }

    /**
     * Runs in two modes chosen by saveRequested: false loads the saved billing data from
     * "getInvoiceInfo", true validates and sends the form to "saveInvoiceInfo". The field
     * initializers below read every input on the UI thread when the task is constructed, so the
     * background step works on that snapshot rather than on the live views.
     */
    private class getInvoiceSetting extends AsyncTask<String, String, String> {
        String SeditVat = editVat.getText().toString().trim();
        String SeditTax = editTax.getText().toString().trim();
        String SeditCompany = editCompany.getText().toString().trim();
        String SeditSurname = editSurname.getText().toString().trim();
        String SeditStreet = editStreet.getText().toString().trim();
        String SeditCity = editCity.getText().toString().trim();
        String SeditPostalCode = editPostalCode.getText().toString().trim();
        String SeditEmail = editEmail.getText().toString().trim();
        String SeditCodiceDestinatario = editCodiceDestinatario.getText().toString().trim();
        /**
         * Turned into an ISO code at construction. It is "" when the selected name has no code,
         * and then none of the Italy checks below apply.
         */
        String Scountry = getCountryCode(spinnerCountry.getSelectedItem().toString().trim());

        /**
         * Counts failed checks in save mode. Any non-zero count gives "ERROR" without a network
         * call.
         */
        private int error = 0;
        private View rootView;

        private Context mContext;

        public getInvoiceSetting(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Turns all labels black again, so red marks from an earlier failed save are cleared
            // before the new checks.
            labelVat.setTextColor(Color.parseColor("#000000"));
            labelTax.setTextColor(Color.parseColor("#000000"));
            labelCompany.setTextColor(Color.parseColor("#000000"));
            labelSurname.setTextColor(Color.parseColor("#000000"));
            labelStreet.setTextColor(Color.parseColor("#000000"));
            labelCity.setTextColor(Color.parseColor("#000000"));
            labelPostalCode.setTextColor(Color.parseColor("#000000"));
            labelEmail.setTextColor(Color.parseColor("#000000"));
            labelCodiceDestinatario.setTextColor(Color.parseColor("#000000"));
            // The view with id spinner is the progress bar shown while the request runs.
            ProgressBar waitProgress = findViewById(R.id.spinner);
            waitProgress.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            String result = "NG";
            // Load mode sends only the device language code, such as "it".
            if (!saveRequested) {

                HashMap<String, String> params = new HashMap<>();
                params.put("language", Locale.getDefault().getLanguage());

                jsonSettingInvoice = GlobalFunctions.serviceApi(Invoice.this, "getInvoiceInfo", params);

                try {
                    if (jsonSettingInvoice != null) {
                        // The result is the reply's status string. A null reply keeps "NG", and a
                        // reply without "status" gives "" through optString.
                        result = jsonSettingInvoice.optString("status");
                    }
                } catch (Throwable e) {
                }
            }

            //ERROR VERIFICATION FIELDS
            if (saveRequested) {
                // These checks apply only to Italy. Other countries go straight to the send.
                if (Scountry.equals("IT")) {
                    // A non-empty VAT number must be exactly 11 digits. For example, "1234567890"
                    // has 10 digits, so error becomes 1 and the VAT label turns red.
                    if ((SeditVat.length() != 11 || !SeditVat.matches("[0-9]+")) && (SeditVat.length() > 0)) {
                        error++;
                        // doInBackground runs off the UI thread, so each label change is posted to
                        // it.
                        runOnUiThread(() -> labelVat.setTextColor(Color.parseColor("#FF0000")));
                    }
                    // A non-empty tax code needs at least 6 characters. "ABC12" has 5 and fails.
                    if (SeditTax.length() <= 5 && (SeditTax.length() > 0)) {
                        error++;
                        runOnUiThread(() -> labelTax.setTextColor(Color.parseColor("#FF0000")));
                    }
                    // At least one of VAT number and tax code must be given. If both are empty,
                    // both labels turn red.
                    if (SeditTax.length() == 0 && SeditVat.length() == 0) {
                        error++;
                        runOnUiThread(() -> labelVat.setTextColor(Color.parseColor("#FF0000")));
                        runOnUiThread(() -> labelTax.setTextColor(Color.parseColor("#FF0000")));
                    }
                    // The postal code must be exactly 5 characters. An empty one fails too.
                    if (SeditPostalCode.length() != 5) {
                        error++;
                        runOnUiThread(() -> labelPostalCode.setTextColor(Color.parseColor("#FF0000")));
                    }
                    // The recipient code may be empty; otherwise it must be exactly 7 characters.
                    if (!SeditCodiceDestinatario.equals("") && !(SeditCodiceDestinatario.trim().length() == 7)) {
                        runOnUiThread(() -> labelCodiceDestinatario.setTextColor(Color.parseColor("#FF0000")));
                        error++;
                    }
                }

                if (error == 0) { // send info
                    HashMap<String, String> params = new HashMap<String, String>();
                    // On the very first run billingInvoice is always "1". After that it follows
                    // the switch.
                    if (firstTime)
                        params.put("billingInvoice", "1");
                    else if (switchInvoice.isChecked())
                        params.put("billingInvoice", "1");
                    else
                        params.put("billingInvoice", "0");
                    params.put("vatNumber", SeditVat);
                    params.put("taxCode", SeditTax);
                    params.put("nameOrCompany", SeditCompany);
                    params.put("surname", SeditSurname);
                    params.put("address", SeditStreet);
                    params.put("city", SeditCity);
                    params.put("postCode", SeditPostalCode);
                    params.put("country", Scountry);
                    params.put("email", SeditEmail);
                    params.put("sdiCodiceDestinatario", SeditCodiceDestinatario);

                    // The save reply replaces jsonSettingInvoice, and onPostExecute reads its
                    // "data" object the same way as after a load.
                    jsonSettingInvoice = GlobalFunctions.serviceApi(Invoice.this, "saveInvoiceInfo", params);
                    try {
                        if (jsonSettingInvoice != null) {
                            result = jsonSettingInvoice.optString("status");
                        }
                    } catch (Throwable e) {
                    }

                } else {
                    // Any non-"OK" result leads to the error toast.
                    result = "ERROR";
                }
            }

            return result;
        }

        protected void onPostExecute(String result) {

            ProgressBar waitProgress = findViewById(R.id.spinner);
            waitProgress.setVisibility(View.INVISIBLE);

            // In save mode this clears the flag and calls finish(). finish() does not return, so
            // the code below still runs and fills the form from the reply's data if it has any.
            if (result.equals("OK")) {
                if (saveRequested) {
                    saveRequested = false;
                    finish();
                }
                // getString throws on a missing key, and the catch swallows it. Fields set before
                // the failing key keep their new values, and the rest stay as they were.
                // sdiCodiceDestinatario and country use optString and give "" when missing.
                try {
                    JSONObject data = jsonSettingInvoice.getJSONObject("data");
                    // Each setText fires that field's listener and re-runs the completeness check.
                    // firstTime is cleared only at the end of this method, so these calls never
                    // start an autocomplete lookup.
                    editVat.setText(data.getString("vatNumber"));
                    editTax.setText(data.getString("taxCode"));
                    editCompany.setText(data.getString("nameOrCompany"));
                    editSurname.setText(data.getString("surname"));
                    editStreet.setText(data.getString("address"));
                    editCity.setText(data.getString("city"));
                    editPostalCode.setText(data.getString("postCode"));
                    editEmail.setText(data.getString("email"));
                    editCodiceDestinatario.setText(data.optString("sdiCodiceDestinatario"));
                    // Maps code to name to position. "IT" becomes "Italy" on an English device,
                    // and then that name's index in the adapter.
                    Locale localeNew = new Locale("", data.optString("country"));
                    spinnerCountry.setSelection(adapter.getPosition(localeNew.getDisplayCountry()));
                    TextView textEnable = findViewById(R.id.textEnable);

                    // Setting the switch fires its listener, which may show the button and set
                    // save. The lines below then hide the button and clear save, so freshly loaded
                    // data counts as unchanged.
                    if (data.getBoolean("billingInvoice")) { //se è true
                        switchInvoice.setChecked(true);
                        invoiceBackground.setBackgroundColor(Color.parseColor("#fff3f3"));
                        textEnable.setText(R.string.invoice_enabled);
                    } else {
                        switchInvoice.setChecked(false);
                        invoiceBackground.setBackgroundColor(Color.parseColor("#F5F5F5"));
                        textEnable.setText(R.string.invoice_disabled);
                    }
                    buttonSave.setVisibility(View.GONE);
                    save = false;

                    // For Italy, the text (not the label) of a stored VAT number whose length is
                    // not 11 is colored amber. The same goes for a postal code not 5 long and a
                    // non-empty recipient code not 7 long. These are the save checks' lengths, but
                    // here they only warn and block nothing.
                    if (data.optString("country").equals("IT")) {
                        editCodiceDestinatario.setVisibility(View.VISIBLE);
                        labelCodiceDestinatario.setVisibility(View.VISIBLE);
                        editVat.setInputType(InputType.TYPE_CLASS_NUMBER);
                        if (editVat.getText().toString().length() != 11 && editVat.getText().toString().length() > 0) {
                            editVat.setTextColor(Color.parseColor("#ffc30d"));
                        }
                        if (editPostalCode.getText().toString().length() != 5) {
                            editPostalCode.setTextColor(Color.parseColor("#ffc30d"));
                        }
                        if (!editCodiceDestinatario.getText().toString().equals("") && editCodiceDestinatario.getText().toString().length() != 7) {
                            editCodiceDestinatario.setTextColor(Color.parseColor("#ffc30d"));
                        }
                    } else {
                        editVat.setInputType(InputType.TYPE_CLASS_TEXT);
                        editCodiceDestinatario.setVisibility(View.INVISIBLE);
                        labelCodiceDestinatario.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable t) {
                }
            } else {
                // The toast covers every non-"OK" result: "NG" when no reply came, "ERROR" when
                // validation failed, or any other status sent back by the server.
                Toast toast = Toast.makeText(Invoice.this, R.string.invoice_check_errors, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // Cleared after either outcome, so from now on VAT edits can start the autocomplete
            // lookup.
            firstTime = false;

        }
    }

    // recupero i dati utente dalla partita IVA
    private class getUserBillingAutocomplete extends AsyncTask<String, String, String> {
        private Context mContext;

        public getUserBillingAutocomplete(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar waitProgress = findViewById(R.id.spinner);
            waitProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Reads the live VAT field, untrimmed, rather than a snapshot.
         */
        protected String doInBackground(String... uri) {
            String result = "NG";

            HashMap<String, String> params = new HashMap<>();
            params.put("vatNumber", editVat.getText().toString());

            jsonUserDataVat = GlobalFunctions.serviceApi(Invoice.this, "getUserBillingAutocomplete", params);

            try {
                if (jsonUserDataVat != null) {
                    result = jsonUserDataVat.optString("status");
                }
            } catch (Throwable e) {
            }

            return result;
        }

        protected void onPostExecute(String result) {

            ProgressBar waitProgress = findViewById(R.id.spinner);
            waitProgress.setVisibility(View.INVISIBLE);

            // Only a non-empty reply value overwrites a field, and each field filled this way gets
            // a green label. The VAT label turns green only when a company name came back. A
            // non-"OK" result just hides the progress bar.
            if (result.equals("OK")) {
                try {
                    JSONObject data = jsonUserDataVat.getJSONObject("data");

                    if (!data.optString("nameOrCompany", "").equals("")) {
                        labelVat.setTextColor(Color.parseColor("#0EB553"));
                        // Each setText here fires the field's listener, so the completeness check
                        // re-runs and may reveal the save button.
                        editCompany.setText(data.optString("nameOrCompany", ""));
                        labelCompany.setTextColor(Color.parseColor("#0EB553"));
                    }
                    if (!data.optString("taxCode", "").equals("")) {
                        editTax.setText(data.optString("taxCode", ""));
                        labelTax.setTextColor(Color.parseColor("#0EB553"));
                    }
                    // The surname is cleared every time, whether or not the reply has one.
                    editSurname.setText("");
                    if (!data.optString("address", "").equals("")) {
                        editStreet.setText(data.optString("address", ""));
                        labelStreet.setTextColor(Color.parseColor("#0EB553"));
                    }
                    if (!data.optString("city", "").equals("")) {
                        editCity.setText(data.optString("city", ""));
                        labelCity.setTextColor(Color.parseColor("#0EB553"));
                    }
                    if (!data.optString("postCode", "").equals("")) {
                        editPostalCode.setText(data.optString("postCode", ""));
                        labelPostalCode.setTextColor(Color.parseColor("#0EB553"));
                    }
                    if (!data.optString("sdiCodiceDestinatario", "").equals("")) {
                        editCodiceDestinatario.setText(data.optString("sdiCodiceDestinatario", ""));
                        labelCodiceDestinatario.setTextColor(Color.parseColor("#0EB553"));
                    }

                    // Chiudo la tastierina
                    View view = getCurrentFocus();
                    // Hides the keyboard only when some view has focus, using that view's window
                    // token.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Throwable t) {
                }
            }
        }
    }
}
