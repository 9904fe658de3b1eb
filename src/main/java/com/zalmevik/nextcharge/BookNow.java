/*
 * Reads the slot map from the intent and the cached USERDATA, then builds one row per slot
 * connector, each filled in from the station's matching connector. A row click stores that
 * connector's id, tariff currency and pre-authorization amount in fields, and sets which payment
 * buttons are visible. Every payment path ends in book(), which stores the method and key in
 * fields that BookSlot reads on its background thread. The card path first goes through
 * CheckoutActivity under request code 10 and comes back through onActivityResult. A 3-D Secure
 * refusal sends the user back into checkout with the "braintree" gateway.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books a planned slot (reservationStartToStop) chosen in BookingList. Its "hashmap" extra is the
 * station map merged with the slot: the day and hours are shown, then the slot's connectors
 * (status_connectors, completed from the station's connectors) as booking rows with their fee and
 * time limit. The chosen connector's paymentMethodReservation decides the payment buttons as in
 * ChargeNow (wallet, coupon, card through CheckoutActivity, or a free Book for "skip"), and
 * getNewChargeSession books the slot's dateStart and dateEnd.
 */
public class BookNow extends Activity {

    /**
     * Keys read here are date, data_time_start, data_time_end, connectors, status_connectors,
     * timeLimitBook, dateStart and dateEnd.
     */
    private HashMap<String, Object> slot;
    /**
     * Written only by a row click, so book() sends whichever connector was clicked last.
     */
    private long uidConnector;
    /**
     * paymentMethod and paymentDataKey are set by book() just before BookSlot runs. The amount,
     * currency and email feed checkout(). activate3dsBraintree round-trips through
     * CheckoutActivity and is cleared on success or on a refusal without 3-D Secure.
     */
    private String paymentMethod = "", paymentDataKey = "", preAuthorizationAmount = "", paymentCurrency = "", emailUser = "", typeUser = "", activate3dsBraintree = "";
    /**
     * stato and statusPayment are written on the background thread and read in onPostExecute.
     */
    private String userStatus = "", stato, statusPayment;
    /**
     * Stays 0 when USERDATA is missing or walletCredit does not parse, which sends the wallet
     * button to MyAccount instead of booking.
     */
    private float wallet = 0;
    private LinearLayout nextChargeWallet, buttonCoupon, buttonCard;
    private Button buttonBook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_now);

        if ( getResources().getBoolean(R.bool.portrait_only) ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // An unchecked cast: the extra must be the HashMap that BookingList put under "hashmap".
        slot = (HashMap<String, Object>) getIntent().getSerializableExtra("hashmap");

        // The day as BookingList shows it, then the slot's hours.
        Date day = null;
        try {
            // The slot's date is a "yyyy-MM-dd" string; it is parsed only to be shown again as a
            // LONG date in the device locale.
            day = new SimpleDateFormat("yyyy-MM-dd").parse(slot.get("date").toString());
        } catch (ParseException ignored) {
        }
        TextView selectedDay = findViewById(R.id.selected_day);
        selectedDay.setText(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(day));
        TextView selectHour = findViewById(R.id.select_hour);
        selectHour.setText(slot.get("data_time_start") + " - " + slot.get("data_time_end"));

        String currency = "";
        // Without USERDATA every user field keeps its empty default, so userStatus is "" and the
        // wallet button does nothing.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null) != null) {
            try {
                JSONObject jsonUser = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null)).getJSONObject("user");
                userStatus = jsonUser.getString("status");
                JSONObject jsonData = jsonUser.getJSONObject("data");
                typeUser = jsonData.optString("type", "");
                emailUser = jsonData.getString("email");
                // The credit is trimmed before parsing. A parse failure jumps past walletCurrency,
                // so currency stays "" and only the number is shown.
                wallet = Float.parseFloat(jsonData.getString("walletCredit").trim());
                currency = jsonData.getString("walletCurrency");
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Amounts in the device locale with the currency symbol blanked, as ChargeNow shows them.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        // The symbol is blanked through the DecimalFormatSymbols copy, which has to be set back on
        // the format before it takes effect.
        DecimalFormat decimalFormatter = (DecimalFormat) formatter;
        DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        decimalFormatter.setDecimalFormatSymbols(symbols);

        TextView walletText = findViewById(R.id.buttonWalletText);
        // Whitespace left around the blanked symbol is stripped, then "€" is appended for EUR; any
        // other currency code is appended as it stands.
        walletText.setText(formatter.format(wallet).replaceAll("\\s+", "") + ' ' + (currency.equals("EUR") ? "€" : currency));

        ArrayList<HashMap<String, Object>> connectorsList = new ArrayList<>();
        // Parallel arrays matched by index. A status not in the list keeps the defaults set at the
        // start of the row: empty text and "#007FFF".
        String[] statuses = {"available", "occupied", "maintenance", "planning", "unavailable", "reserved"};
        int[] words = {R.string.available, R.string.occupied, R.string.maintenance, R.string.planning, R.string.unavailable, R.string.reserved};
        String[] colors = {"#0EB553", "#FF7F00", "#663300", "#970097", "#FF0000", "#001D8E"};
        try {
            // Both values are JSON array strings. A parse error ends the loop, and the rows
            // already built are kept.
            JSONArray stationConnectors = new JSONArray(slot.get("connectors").toString());
            JSONArray slotConnectors = new JSONArray(slot.get("status_connectors").toString());
            for (int i = 0; i < slotConnectors.length(); i++) {
                JSONObject slotConnector = slotConnectors.getJSONObject(i);
                JSONObject connector = new JSONObject();
                // The last station connector with the same uidConnector wins. With no match,
                // connector stays an empty object and every opt read below returns its default.
                // optLong gives 0 for a missing uid, so two connectors that both lack one still
                // match.
                for (int j = 0; j < stationConnectors.length(); j++)
                    if (stationConnectors.getJSONObject(j).optLong("uidConnector") == slotConnector.optLong("uidConnector"))
                        connector = stationConnectors.getJSONObject(j);

                HashMap<String, Object> map = new HashMap<>();
                map.put("uidConnector", slotConnector.optLong("uidConnector"));
                // The slot's idConnector is used when present; otherwise the station's is used.
                map.put("idConnector", slotConnector.optString("idConnector", connector.optString("idConnector")));
                map.put("connectorName", connector.optString("physicalReference", ""));
                map.put("powerMax", connector.optDouble("powerMax", 0));
                map.put("current", connector.optString("current", ""));
                String standard = connector.optString("standard", "");
                // The standard name doubles as a string resource name. When no such resource
                // exists the id is 0 and the plug text is left empty.
                int stringId = getResources().getIdentifier(standard, "string", "com.zalmevik.nextcharge");
                map.put("plug", stringId != 0 ? getString(stringId) : "");
                map.put("plug_image", getResources().getIdentifier("plug_" + standard, "drawable", "com.zalmevik.nextcharge"));
                // Only an available connector can be booked for the slot.
                map.put("status", "");
                map.put("color", "#007FFF");
                for (int s = 0; s < statuses.length; s++) {
                    if (statuses[s].equals(slotConnector.optString("status"))) {
                        map.put("status", getString(words[s]));
                        map.put("color", colors[s]);
                    }
                }
                // Only the exact status "available" makes a row clickable. This flag gates every
                // payment button in the click listener.
                map.put("click", slotConnector.optString("status").equals("available"));
                map.put("type_charge", "reservationStartToStop");
                // Every row carries the same timeLimitBook, because it belongs to the slot rather
                // than to a connector.
                map.put("timeLimitBook", slot.get("timeLimitBook"));
                map.put("paymentMethodReservation", connector.optString("paymentMethodReservation"));

                // The booking fee is the session price of the connector's reservationStartToStop tariff.
                JSONObject tariff = connector.optJSONObject("tariff");
                JSONObject plan = tariff == null ? null : tariff.optJSONObject("reservationStartToStop");
                JSONObject prices = plan == null ? null : plan.optJSONObject("prices");
                String currencyTariff = tariff == null ? "" : tariff.optString("currency", "");
                map.put("currency", currencyTariff.equals("EUR") ? "€" : currencyTariff);
                // With no tariff, plan or prices the fee is 0, formatted the same way as the
                // wallet.
                map.put("feeSession", formatter.format(prices == null ? 0 : prices.optDouble("session", 0)).replaceAll("\\s+", ""));
                // Stored as a Double, which the click listener unboxes with its (double) cast.
                map.put("chargePreAuth", plan == null ? 0 : plan.optDouble("preAuth", 0));
                connectorsList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        nextChargeWallet = findViewById(R.id.nextChargeWallet);
        buttonCoupon = findViewById(R.id.buttonCoupon);
        buttonCard = findViewById(R.id.buttonCard);
        buttonBook = findViewById(R.id.buttonBook);

        ListView connectorList = findViewById(R.id.list);
        // Only one row can be checked at a time, matching the single uidConnector field.
        connectorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        connectorList.setAdapter(new AdapterConnectorPayment(this, connectorsList));
        // A click on an unavailable row still overwrites uidConnector and the amount fields, but
        // hides every button, so nothing can be booked from it.
        connectorList.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, Object> connector = connectorsList.get(position);
            boolean click = (boolean) connector.get("click");
            uidConnector = (long) connector.get("uidConnector");
            // Turns the display "€" back into the code "EUR" that the checkout expects.
            paymentCurrency = connector.get("currency").toString().equals("€") ? "EUR" : connector.get("currency").toString();
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so a
            // pre-auth of 30 becomes "30.00".
            preAuthorizationAmount = String.format(Locale.US, "%.2f", (double) connector.get("chargePreAuth"));

            // The buttons of the connector's payment route; corporate users never get coupon or
            // card, and "skip" books for free.
            String payments = connector.get("paymentMethodReservation").toString();
            // Any value outside the listed ones, including an empty one, sets other and shows
            // every button the user may have. For example, "walletAndCoupon" shows wallet and
            // coupon, "couponAndServicePay" shows coupon and card, and "skip" shows only Book.
            boolean other = !payments.matches("skip|coupon|servicePay|couponAndServicePay|wallet|walletAndCoupon");
            boolean corporate = typeUser.equals("corporate");
            // The wallet button is shown to corporate users as well.
            nextChargeWallet.setVisibility(click && (other || payments.startsWith("wallet")) ? View.VISIBLE : View.GONE);
            buttonCoupon.setVisibility(click && !corporate && (other || payments.matches("coupon|couponAndServicePay|walletAndCoupon")) ? View.VISIBLE : View.GONE);
            buttonCard.setVisibility(click && !corporate && (other || payments.matches("servicePay|couponAndServicePay")) ? View.VISIBLE : View.GONE);
            buttonBook.setVisibility(click && payments.equals("skip") ? View.VISIBLE : View.GONE);
        });

        nextChargeWallet.setOnClickListener(v -> {
            // LOGOUT or UNVERIFIED opens sign-up, any credit books from the wallet, and a
            // logged-in user with no credit is sent to MyAccount. Any other status with no credit
            // does nothing.
            if (userStatus.equals("LOGOUT") || userStatus.equals("UNVERIFIED")) {
                Intent intent = new Intent(BookNow.this, Registration.class);
                intent.putExtra("mode", "signup");
                startActivity(intent);
            } else if (wallet > 0) {
                book("wallet", "");
            } else if (userStatus.equals("LOGGED")) {
                startActivity(new Intent(BookNow.this, MyAccount.class));
            }
        });

        buttonCoupon.setOnClickListener(v -> {
            final EditText input = new EditText(BookNow.this);
            input.setSingleLine();
            input.setHint(R.string.hint_code);
            input.setGravity(Gravity.CENTER_HORIZONTAL);
            // The dialog opens prefilled with the last code entered.
            input.append(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("COUPON", ""));
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(BookNow.this);
            alert.setTitle(getString(R.string.couponcode));
            alert.setView(input);
            alert.setPositiveButton(getString(R.string.book), (dialog, which) -> {
                // The code is upper-cased and has its spaces removed. It is stored even when
                // empty, which clears the saved code, but an empty code books nothing.
                String code = input.getText().toString().toUpperCase().replace(" ", "");
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("COUPON", code).commit();
                if (!code.equals(""))
                    book("coupon", code);
            });
            alert.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> dialog.cancel());
            alert.show();
        });

        // No gateway is passed, so CheckoutActivity asks the server which one to use.
        buttonCard.setOnClickListener(v -> checkout(null));

        // The free booking sends method "free" with this fixed value as its activationCode.
        buttonBook.setOnClickListener(v -> book("free", "FREE_CHARGE_KEY_PLACEHOLDER"));

        findViewById(R.id.buttonExit).setOnClickListener(v -> finish());
    }

    /**
     * The card payment, as ChargeNow asks for it; gateway is "braintree" on a 3-D Secure retry.
     */
    private void checkout(String gateway) {
        // Without a network the checkout is not started.
        if (!CheckNetwork.isInternetAvailable(this)) {
            Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_LONG).show();
            return;
        }
        Intent checkoutIntent = new Intent(this, CheckoutActivity.class);
        checkoutIntent.putExtra("service", "reservationStartToStop");
        checkoutIntent.putExtra("uidConnector", uidConnector);
        checkoutIntent.putExtra("amount", preAuthorizationAmount);
        checkoutIntent.putExtra("paymentCurrency", paymentCurrency);
        checkoutIntent.putExtra("emailUser", emailUser);
        // Sent out and echoed back in the result, so a 3-D Secure retry keeps the flag.
        checkoutIntent.putExtra("activate3dsBraintree", activate3dsBraintree);
        if (gateway != null)
            checkoutIntent.putExtra("paymentGateway", gateway);
        // 10 is the request code that onActivityResult matches.
        startActivityForResult(checkoutIntent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed checkout returns RESULT_CANCELED, so it books nothing.
        if (requestCode == 10 && resultCode == RESULT_OK && "OK".equals(data.getStringExtra("myResult"))) {
            if (data.getStringExtra("activate3dsBraintree") != null)
                activate3dsBraintree = data.getStringExtra("activate3dsBraintree");
            // The gateway becomes paymentMethod, and the payment method nonce becomes the key sent
            // as idPaymentGateway.
            book(data.getStringExtra("paymentGateway"), data.getStringExtra("token"));
        }
    }

    private void book(String method, String key) {
        // Both fields are set before execute() because the background thread reads them instead of
        // taking parameters.
        paymentMethod = method;
        paymentDataKey = key;
        // A new task is created on every call, because an AsyncTask instance can run only once.
        new BookSlot().execute();
    }

    /**
     * Sends getNewChargeSession for the slot and routes on the returned status as ChargeNow does.
     */
    private class BookSlot extends AsyncTask<Context, Void, Void> {

        /**
         * Looked up when the task is constructed, which happens on the UI thread inside book().
         */
        ProgressBar progressBar = findViewById(R.id.spinner);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Context... cont) {
            // Reset on each run, so a null reply or a reply without status ends in the generic
            // failure branch.
            stato = "NG";
            statusPayment = "";

            HashMap<String, String> data = new HashMap<>();
            data.put("chargeSet", "reservationStartToStop");
            data.put("uidConnector", String.valueOf(uidConnector));
            // The slot's own start and end are sent as strings, exactly as BookingList stored
            // them.
            data.put("dateStart", slot.get("dateStart").toString());
            data.put("dateEnd", slot.get("dateEnd").toString());
            data.put("lang", getString(R.string.language));
            data.put("paymentMethod", paymentMethod);
            // Card gateways send the nonce, while coupon and free send the code. Wallet sends no
            // key.
            if (paymentMethod.equals("braintree") || paymentMethod.equals("stripe"))
                data.put("idPaymentGateway", paymentDataKey);
            else if (paymentMethod.equals("coupon") || paymentMethod.equals("free"))
                data.put("activationCode", paymentDataKey);

            // A null reply leaves stato at "NG".
            JSONObject jsonobject = GlobalFunctions.serviceApi(BookNow.this, "getNewChargeSession", data);
            if (jsonobject != null) {
                try {
                    // getString throws when status is absent, so stato keeps "NG".
                    stato = jsonobject.getString("status");
                    statusPayment = jsonobject.optString("statusPayment");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            progressBar.setVisibility(View.INVISIBLE);

            // On success the 3-D Secure flag is cleared, the BOOK flag is stored, and this screen
            // is replaced by SessionsList.
            if (stato.equals("SET")) {
                activate3dsBraintree = "";
                toast(getString(R.string.chargenow_made));
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("BOOK", "1").apply();
                finish();
                startActivity(new Intent(BookNow.this, SessionsList.class));
            } else if (stato.equals("PAYMENT NG")) {
                // The 3-D Secure flag is kept only for the checkout retry.
                if (statusPayment.equals("3DSRequired")) {
                    // The retry names the "braintree" gateway, which makes CheckoutActivity ask
                    // for 3-D Secure on preAuthorizationAmount.
                    toast(getString(R.string.confirm));
                    checkout("braintree");
                } else {
                    // Any refusal other than 3DSRequired ends the retry cycle.
                    activate3dsBraintree = "";
                    toast(getString(statusPayment.equals("noCredit") ? R.string.not_enough_credit : R.string.payment_ng));
                }
            } else if (stato.equals("PLUG IN USE")) {
                // Setting refresh makes MainActivity reload the user and the stations when it
                // resumes.
                toast(getString(R.string.already_reserved));
                ((GlobalVar) getApplication()).setRefresh(true);
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            } else {
                // Every other status, including "NG" from a missing reply, shows its message and
                // closes the screen.
                if (stato.equals("PLAN NOT SET"))
                    toast(getString(R.string.plan_not_set));
                else if (stato.equals("STATION NG"))
                    toast(getString(R.string.station_ng));
                else if (stato.equals("NOT ACCEPTABLE"))
                    toast(getString(R.string.server_parameters_errror));
                else
                    toast(getString(R.string.chargenow_not_made) + "\n" + getString(R.string.payment_not_executed));
                finish();
            }
        }
    }

    private void toast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        // Centered, so the message is not hidden behind the bottom buttons.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
