/*
 * Lets a user pick an amount of wallet credit from server-defined steps on a seek bar and, in
 * "getCard" mode, also pick a shipping option for a card while the screen shows the shipping cost
 * and the total. The pay button either opens CheckoutActivity with request code 10 or, when
 * nothing has to be paid, calls WalletPay directly. onActivityResult then either finishes through
 * paymentSuccess (stripe) or posts the "addCredit" call through WalletPay. A "3DSRequired" reply
 * from that call reopens checkout. The steps share progressChanged, shippingMethod, totalCost and
 * the static wallet fields, and paymentSuccess writes the new wallet values back into the
 * "USERDATA" JSON cached in default SharedPreferences before returning to MainActivity.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.PaymentMethodNonce;
import com.braintreepayments.api.UserCanceledException;
import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the selection state that the seek bar listener, the shipping buttons, calculateCost and
 * the two AsyncTasks read and write. The fields declared static are shared by every instance of
 * this activity, so they keep their values after the activity finishes.
 */
public class AddCardRecharge extends AppCompatActivity {

    private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
    private static final int REQUEST_CODE = 1;
    /**
     * Set from the checkout result's "token" when the gateway is braintree, or set to "" before a
     * free card request. WalletPay sends it as idPaymentGateway unless the gateway is satispay.
     */
    private static String payment_method_nonce;

    /**
     * Credit chosen on the seek bar, in wallet units. It is taken from the segment array, not from
     * the bar position, and 0 means no credit was chosen.
     */
    private double progressChanged;
    private TextView buttonPay;
    /**
     * Shipping type strings for toggle buttons 0 to 3, filled in onCreate from the ShippingAddress
     * array by index; calculateCost copies the one for the checked button into shippingMethod.
     */
    private String shippingMethodbutton0, shippingMethodbutton1, shippingMethodbutton2, shippingMethodbutton3;
    /**
     * Parsed shipping options; calculateCost reads cost, deliveryTime and minWalletCreditFree from
     * the entry whose index matches the checked button.
     */
    private JSONArray dataDelivery;
    private boolean threeDSrequest = true;
    private ArrayList<HashMap<String, Object>> chargesList = new ArrayList<>();
    private String email = "";
    private JSONObject jsonUserData;
    private static String walletCurrency = "";
    private static String walletCurrencyString = "";
    private String userId = "";

    /**
     * Default wallet values until the addCredit reply or the checkout result replaces them;
     * paymentSuccess merges them into the cached user data only when both are non-null.
     */
    private static String walletCredit="0.00";
    private static String walletDateTimeExpire="0000-00-00 00:00:00";
    /**
     * Passed to checkout on every launch, replaced by the checkout result when it carries one, and
     * cleared after a successful charge or a "noCredit" reply.
     */
    private String activate3dsBraintree="";
    private int wallet=0;
    /**
     * Credit plus shipping, or the credit alone when delivery is free; in modes other than getCard
     * it equals the credit. The pay button checks it when no credit is chosen.
     */
    private Double totalCost=0.00;
    private String mode="";
    private String paymentGateway="";
    private String shippingMethod="";
    private static String name;
    private static String surname;
    private static String street;
    private static String city;
    private static String zip;
    private static String phone;
    /**
     * 1 when the cached user data marks a card as already present. In getCard mode this disables
     * the pay button at start, the value is sent to the server, and paymentSuccess resets it to 0
     * in memory and in the cache.
     */
    private int rfidCard;
    private ListView myList;
    private ProgressBar progressBarList;

    void paymentSuccess(){

        int duration = Toast.LENGTH_LONG;

        Toast toast;
        // In getCard mode a zero credit means only the card was requested, so the user sees
        // "request sent" instead of "charge made".
        if (mode.equals("getCard") && progressChanged==0) {
            toast = Toast.makeText(this, getString(R.string.request_sent), duration);
        } else{
            toast = Toast.makeText(this, getString(R.string.charge_made_success), duration);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // Writes the new balance and expiry into the nested user.data object and saves the whole
        // JSON again under "USERDATA", so other screens that read preferences see the updated
        // wallet.
        if (walletCredit != null && walletDateTimeExpire != null)
        {
            try {
                JSONObject user = jsonUserData.getJSONObject("user");
                JSONObject userData = user.getJSONObject("data");

                userData.put("walletCredit",walletCredit);
                userData.put("walletDateTimeExpire",walletDateTimeExpire);

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor edit = SP.edit();
                edit.putString("USERDATA", jsonUserData.toString());
                edit.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Clears the card flag both in this field and in the cached JSON, so the pay button is not
        // disabled for this reason when the screen is opened again.
        if (rfidCard==1){
            rfidCard=0;
            try {
                JSONObject user = jsonUserData.getJSONObject("user");
                JSONObject userData = user.getJSONObject("data");

                userData.put("rfidCard",0);

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor edit = SP.edit();
                edit.putString("USERDATA", jsonUserData.toString());
                edit.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // CLEAR_TOP with SINGLE_TOP brings back the existing MainActivity and removes the
        // activities above it instead of stacking a new one; finish then closes this screen.
        Intent i = new Intent(AddCardRecharge.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Posts the "addCredit" request on a worker thread while a spinner and a blur overlay cover
     * the screen, then handles the reply on the UI thread. The views are looked up when the task
     * is constructed, so it has to be created after setContentView.
     */
    private class WalletPay extends AsyncTask<Context, Void, String> {
        /**
         * The server's sub-status, read in onPostExecute only when the main status is "NG".
         */
        private String statusPayment;
        private final ProgressBar progressBar = findViewById(R.id.spinner);
        private final RelativeLayout blur = findViewById(R.id.blur_layout);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            blur.setVisibility(View.VISIBLE);
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected String doInBackground(final Context... args) {
            // The request body is built from the activity fields as they stand when the background
            // step runs.
            HashMap<String, String> postData = new HashMap<>();

            if (!paymentGateway.equals("satispay")){
                postData.put("idPaymentGateway", payment_method_nonce);
            }
            postData.put("language", getString(R.string.language));
            // String.valueOf on a double keeps one decimal place at least, so a credit of 20 is
            // sent as "20.0".
            postData.put("credit", String.valueOf(progressChanged));
            postData.put("rfidCard", String.valueOf(rfidCard));
            postData.put("paymentGateway", paymentGateway);
            if (mode.equals("getCard")){
                postData.put("shippingMethod", shippingMethod);
            }
            JSONObject jsonUserData = GlobalFunctions.serviceApi(AddCardRecharge.this, "addCredit", postData);
            // Defaults to "NG", so a null response or a reply whose "status" cannot be read goes
            // down the refusal branch rather than counting as success.
            String status = "NG";
            if (jsonUserData != null) {
                try {
                    status = jsonUserData.getString("status");
                    statusPayment= jsonUserData.optString("statusPayment");

                    // The static wallet fields are updated only on "OK". They are written on the
                    // worker thread and read afterwards on the UI thread by paymentSuccess.
                    if (status.equals("OK")) {
                        JSONObject data = jsonUserData.getJSONObject("data");
                        walletCredit=data.getString("walletCredit");
                        walletDateTimeExpire=data.getString("walletDateTimeExpire");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return status;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final String status) {
            progressBar.setVisibility(View.INVISIBLE);
            blur.setVisibility(View.INVISIBLE);

            // "OK" finishes the payment. "NG" is split by statusPayment into "3DSRequired",
            // "noCredit" and other failures. Any other status string shows the not-executed
            // message.
            if (status.equals("OK")) {
                activate3dsBraintree="";
                paymentSuccess();
            } else if (status.equals("NG")) {
                if ("3DSRequired".equals(statusPayment)){
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(AddCardRecharge.this, getString(R.string.confirm), duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Reopens checkout for braintree with the same wallet amount so the payment
                    // can be confirmed again.
                    threeDSrequest=true;

                    Intent intent = new Intent(AddCardRecharge.this, CheckoutActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("service", "wallet");
                    // Locale.US makes the decimal separator a dot whatever the device locale, for
                    // example 20.0 becomes "20.00".
                    extras.putString("amount", String.format(Locale.US, "%.2f", progressChanged));
                    extras.putString("paymentGateway", "braintree");

                    // Turns a currency symbol into a currency code before it is passed on. A value
                    // that is already a code, such as "EUR", passes unchanged, and because the
                    // field is static the converted value stays for later launches.
                    if (walletCurrency.equals("€")){
                        walletCurrency="EUR";
                    } else if (walletCurrency.equals("£")){
                        walletCurrency="GBP";
                    } else if (walletCurrency.equals("$")){
                        walletCurrency="AUD";
                    }

                    extras.putString("paymentCurrency", walletCurrency);
                    extras.putString("emailUser", email);
                    extras.putString("shippingMethod", shippingMethod);
                    extras.putString("activate3dsBraintree", activate3dsBraintree);

                    intent.putExtras(extras);
                    // Uses the same request code 10 as the pay button, so onActivityResult handles
                    // this retry the same way as the first attempt.
                    startActivityForResult(intent,10);
                } else if ("noCredit".equals(statusPayment)) {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(AddCardRecharge.this, getString(R.string.not_enough_credit), duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    activate3dsBraintree="";
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(AddCardRecharge.this, getString(R.string.payment_ng), duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(AddCardRecharge.this, getString(R.string.payment_not_executed), duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title window feature has to be requested before setContentView, or Android throws
        // when the feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.parseColor("#037EFF"));
        setContentView(R.layout.get_card_recharge);
        // The portrait lock comes from a boolean resource, so resource qualifiers decide which
        // devices are locked.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The email from the cached user data goes into the checkout extras; optString gives ""
        // when the key is missing.
        if (sharedPreferences.getString("USERDATA", null) != null) {
            try {
                jsonUserData = new JSONObject(sharedPreferences.getString("USERDATA", null));
                JSONObject user = jsonUserData.getJSONObject("user");
                JSONObject userData = user.getJSONObject("data");
                email= userData.optString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        buttonPay = findViewById(R.id.buttonPay);

        Bundle extras = getIntent().getExtras();

        // "getCard" shows the shipping and cost sections. Any other value hides them and works as
        // a plain credit purchase, which the other branches test as "chargeWallet".
        mode=extras.getString("mode");
        if (mode.equals("getCard")){

            try {
                jsonUserData = new JSONObject(sharedPreferences.getString("USERDATA", null));
                JSONObject user = jsonUserData.getJSONObject("user");
                JSONObject userData = user.getJSONObject("data");
                rfidCard = userData.getInt("rfidCard");
            } catch (Exception e){
                e.printStackTrace();
            }

            // With a card already present, pay starts disabled. Picking a non-zero credit enables
            // it again in onStopTrackingTouch.
            if (rfidCard==1){
                buttonPay.setEnabled(false);
            } else {
                buttonPay.setEnabled(true);
            }

            // Each array entry i is shown on the view named "buttonShipping" + i, looked up by
            // name. The loop therefore needs a view in the layout for each index, and only indexes
            // 0 to 3 are stored in the shippingMethodbutton fields.
            String shippingOptions = extras.getString("ShippingAddress");
            try {
                dataDelivery = new JSONArray(shippingOptions);
                if (dataDelivery.length()>0) {
                    for (int i=0; i < dataDelivery.length(); i++) {

                        JSONObject objectShipping;
                        objectShipping = dataDelivery.getJSONObject(i);
                        String shippingType = objectShipping.optString("type");

                        TextView btn = findViewById(getResources().getIdentifier("buttonShipping" + i, "id", getPackageName()));
                        btn.setVisibility(View.VISIBLE);
                        if (i == 0) {
                            shippingMethodbutton0 = shippingType;
                        } else if (i == 1) {
                            shippingMethodbutton1 = shippingType;
                        } else if (i == 2) {
                            shippingMethodbutton2 = shippingType;
                        } else if (i == 3) {
                            shippingMethodbutton3 = shippingType;
                        }

                        // Known types get localized labels; any other type is shown as the raw
                        // string.
                        if (shippingType.equals("standard")) {
                            btn.setText(R.string.user_shipping_type_standard);
                        } else if (shippingType.equals("priority")) {
                            btn.setText(R.string.user_shipping_type_priority);
                        } else {
                            btn.setText(shippingType);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Credit-only purchase: the title changes, the shipping, delivery and cost sections
            // are hidden, and pay stays disabled until a non-zero amount is chosen.
            TextView topMenu=findViewById(R.id.MenuTop);
            topMenu.setText(getString(R.string.buy_credit));

            RelativeLayout shipping_con=findViewById(R.id.shipping);
            shipping_con.setVisibility(View.GONE);

            LinearLayout delivery_con=findViewById(R.id.delivery);
            delivery_con.setVisibility(View.GONE);

            RelativeLayout cost=findViewById(R.id.cost);
            cost.setVisibility(View.GONE);

            buttonPay.setEnabled(false);
        }

        ImageButton buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddCardRecharge.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        final RelativeLayout btnInvoices = findViewById(R.id.buttonInvoice);
        btnInvoices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddCardRecharge.this, Invoice.class);
                startActivity(intent);
            }
        });

        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null) != null)
            userId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null);

        String creditText;
        // Stays empty when no user data is cached. Otherwise it holds the services.walletSegment
        // values, whose first and last entries label the two ends of the bar.
        int [] amounts = {};
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null) != null) {
            try {
                jsonUserData = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null));
                JSONObject user = jsonUserData.getJSONObject("user");
                JSONObject data= user.getJSONObject("data");
                walletCurrency =data.getString("walletCurrency");
                // "EUR" is shown as the euro sign; any other code is shown as its code text.
                if (walletCurrency.equals("EUR")) {
                    walletCurrencyString= "\u20ac";
                } else {
                    walletCurrencyString=walletCurrency;
                }

                JSONObject service = jsonUserData.getJSONObject("services");
                wallet=service.getInt("wallet");
                JSONArray walletSegment = service.getJSONArray("walletSegment");

                // Each bar position is an index into this array, for example segments [0,10,20,50]
                // give positions 0 to 3 and position 2 selects 20.
                amounts = new int[walletSegment.length()];
                for(int i = 0; i< walletSegment.length(); i++){
                    amounts[i] = walletSegment.optInt(i);
                }
                TextView textMinBar= findViewById(R.id.textMinBar);
                textMinBar.setText(amounts[0] + " " + walletCurrencyString);

                TextView textMaxBar= findViewById(R.id.textMaxBar);
                textMaxBar.setText(amounts[amounts.length-1] + " " + walletCurrencyString);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SeekBar seekBar = findViewById(R.id.seekBar);

        TextView seekBarValue = findViewById(R.id.textSelectCredit);
        creditText = getString(R.string.select_credit);
        seekBarValue.setText(creditText);

        // The max is the last index, so one bar step moves one segment.
        seekBar.setMax(amounts.length-1);

        final int[] segmentValues = amounts;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                // Updated on every move, but the label, the pay button and the cost are refreshed
                // only when the finger lifts.
                progressChanged = segmentValues[progress];
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                String creditText;
                // A zero segment shows the prompt again. Pay is disabled only for a credit
                // purchase or when a card is already present, so getCard without a card can still
                // order the card with no credit.
                if (progressChanged == 0) {
                    creditText = getString(R.string.select_credit);
                    seekBarValue.setText(creditText);
                    if (mode.equals("chargeWallet") || rfidCard==1) {
                        buttonPay.setEnabled(false);
                    }
                } else {
                    // A default-locale currency format with an empty symbol keeps that locale's
                    // grouping and two decimals, for example 1234.5 gives "1,234.50" in a US
                    // locale. trim removes spacing left where the symbol was, and the wallet
                    // symbol is appended through the string resource.
                    NumberFormat PriceFormat = NumberFormat.getCurrencyInstance();
                    DecimalFormat decimalFormat = (DecimalFormat) PriceFormat;
                    DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
                    symbols.setCurrencySymbol("");
                    decimalFormat.setDecimalFormatSymbols(symbols);
                    String selectedCredit = PriceFormat.format(progressChanged).trim();
                    creditText = getString(R.string.selected_credit, selectedCredit, walletCurrencyString);
                    seekBarValue.setText(creditText);
                    buttonPay.setEnabled(true);
                }
                // getCard recomputes the total with shipping; the other mode charges the credit
                // alone.
                if (mode.equals("getCard")) {
                    calculateCost();
                } else {
                    totalCost=progressChanged;
                }
            }
        });

        MaterialButton buttonShipping0 = findViewById(R.id.buttonShipping0);
        MaterialButton buttonShipping1 = findViewById(R.id.buttonShipping1);
        MaterialButton buttonShipping2 = findViewById(R.id.buttonShipping2);
        MaterialButton buttonShipping3 = findViewById(R.id.buttonShipping3);

        // Button 0 starts checked, so the calculateCost call at the end of onCreate finds a
        // checked button.
        buttonShipping0.setChecked(true);

        // Each handler checks its own button in the toggle group before recomputing, because
        // calculateCost reads the checked id from the group.
        buttonShipping0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View _view) {
                buttonShipping0.setChecked(true);
                calculateCost();
            }
        });

        buttonShipping1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View _view) {
                buttonShipping1.setChecked(true);
                calculateCost();
            }
        });

        buttonShipping2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View _view) {
                buttonShipping2.setChecked(true);
                calculateCost();
            }
        });

        buttonShipping3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View _view) {
                buttonShipping3.setChecked(true);
                calculateCost();
            }
        });

        buttonPay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View _view) {

                NumberFormat PriceFormat = NumberFormat.getCurrencyInstance();

                DecimalFormat decimalFormat = (DecimalFormat) PriceFormat;
                DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
                symbols.setCurrencySymbol("");
                decimalFormat.setDecimalFormatSymbols(symbols);
                String selectedCredit= PriceFormat.format(progressChanged).trim();

                // A positive credit in either mode asks for confirmation first. Checkout receives
                // only the credit as the amount, and shipping is passed as shippingMethod.
                if ((mode.equals("getCard") || mode.equals("chargeWallet")) && progressChanged>0) {
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(AddCardRecharge.this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.braintree_selected_credit)+ " " + selectedCredit + " " + walletCurrencyString);
                    builder.setMessage(getString(R.string.wallet_expire_credit_1));
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(AddCardRecharge.this, CheckoutActivity.class);
                            Bundle extras = new Bundle();
                            extras.putString("service", "wallet");
                            extras.putString("amount", String.format(Locale.US, "%.2f", progressChanged));
                            extras.putString("paymentCurrency", walletCurrency);
                            extras.putString("emailUser", email);
                            extras.putString("shippingMethod", shippingMethod);
                            extras.putString("activate3dsBraintree", activate3dsBraintree);

                            intent.putExtras(extras);
                            startActivityForResult(intent, 10);
                        }
                    });

                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    // The gravity is set on the window's attribute object before show. The message
                    // view is looked up after show because the dialog's content views exist only
                    // once it has been shown.
                    AlertDialog alert = builder.create();
                    Window window = alert.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();

                    wlp.gravity = Gravity.BOTTOM;
                    alert.show();
                    TextView textView = alert.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                } else if (mode.equals("getCard") && progressChanged==0 && totalCost>0) {
                    Intent intent = new Intent(AddCardRecharge.this, CheckoutActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("service", "wallet");
                    extras.putString("amount", String.format(Locale.US, "%.2f", progressChanged));
                    extras.putString("paymentCurrency", walletCurrency);
                    extras.putString("emailUser", email);
                    extras.putString("shippingMethod", shippingMethod);
                    extras.putString("activate3dsBraintree", activate3dsBraintree);

                    intent.putExtras(extras);
                    startActivityForResult(intent, 10);
                } else if (mode.equals("getCard") && progressChanged==0 && totalCost==0) {
                    payment_method_nonce="";
                    new WalletPay().execute(new Context[0]);
                }
            }
        });

        // Fills the shipping and total labels for the default button before the user touches
        // anything.
        if (mode.equals("getCard")) {
            calculateCost();
        }
    }

    /**
     * Maps the checked toggle button to its shipping type and index. If no known button is
     * checked, the index stays 0 and shippingMethod keeps its previous value.
     */
    void calculateCost(){

        MaterialButtonToggleGroup toggleGroupShipping = findViewById(R.id.toggleButton);
        int indexSelected=0;
        switch (toggleGroupShipping.getCheckedButtonId()) {
            case R.id.buttonShipping0:
                shippingMethod=shippingMethodbutton0;
                indexSelected=0;
                break;
            case R.id.buttonShipping1:
                shippingMethod=shippingMethodbutton1;
                indexSelected=1;
                break;
            case R.id.buttonShipping2:
                shippingMethod=shippingMethodbutton2;
                indexSelected=2;
                break;
            case R.id.buttonShipping3:
                shippingMethod=shippingMethodbutton3;
                indexSelected=3;
                break;
            default:
        }

        Double shippingCost=0.00;
        Double minWalletFree;
        String deliveryTime="";

        boolean freeDelivery = false;
        try {
            // Only the entry at the selected index changes the result; if the array has no such
            // entry, totalCost keeps its previous value. Example: cost 5 and minWalletCreditFree
            // 50 with credit 20 give a total of 25, while credit 50 makes delivery free and the
            // total 50. A missing minWalletCreditFree gives NaN, the comparison is false and
            // shipping is always added.
            if (dataDelivery.length()>0){
                for (int i=0; i < dataDelivery.length(); i++) {
                    JSONObject objectShipping = dataDelivery.getJSONObject(i);
                    if (indexSelected == i) {
                        shippingCost=objectShipping.optDouble("cost");
                        deliveryTime=objectShipping.optString("deliveryTime");

                        minWalletFree=objectShipping.optDouble("minWalletCreditFree");

                        if (progressChanged>=minWalletFree){
                            freeDelivery=true;
                            totalCost=progressChanged;
                        } else {
                            totalCost=progressChanged+shippingCost;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NumberFormat PriceFormat = NumberFormat.getCurrencyInstance();

        DecimalFormat decimalFormat = (DecimalFormat) PriceFormat;
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        decimalFormat.setDecimalFormatSymbols(symbols);
        String totalCostNew= PriceFormat.format(totalCost).trim();

        TextView deliveryTimeText = findViewById(R.id.deliveryTimeText);
        TextView totalCostText = findViewById(R.id.totalCostText);
        TextView shippingCostText = findViewById(R.id.shippingCostText);

        // Free delivery with zero cost shows only the colored "free" label. With a non-zero cost
        // it shows the price struck through followed by a colored "(free)"; the span ranges split
        // exactly at the end of the price text.
        if (freeDelivery){
            SpannableString shippingCostLabel;
            if (shippingCost==0) {
                shippingCostLabel = new SpannableString(getString(R.string.free));
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#0EB553"));

                shippingCostLabel.setSpan(fcs, 0, getString(R.string.free).length(), 0);
            } else {
                String shippingCostStr=PriceFormat.format(shippingCost).trim() + " " + walletCurrencyString;
                String hasFree = " " + "("+getString(R.string.free)+")";

                shippingCostLabel = new SpannableString(shippingCostStr+hasFree);
                StrikethroughSpan strikethroughSpan= new StrikethroughSpan();
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#0EB553"));

                shippingCostLabel.setSpan(strikethroughSpan, 0, shippingCostStr.length(), 0);
                shippingCostLabel.setSpan(fcs, shippingCostStr.length(), (shippingCostStr+hasFree).length(), 0);
            }
            shippingCostText.setText(shippingCostLabel);
        } else {
            shippingCostText.setText(PriceFormat.format(shippingCost).trim() + " " + walletCurrencyString);
        }

        // The delivery time from the selected entry is inserted as received, or as "" when none
        // was found.
        deliveryTimeText.setText(getString(R.string.user_shipping_delivery_time_days, deliveryTime));
        totalCostText.setText(getString(R.string.cost, totalCostNew, walletCurrencyString));
    }

    /**
     * Opens the Braintree Drop-In UI with the given client token and PayPal hidden.
     */
    public void onBraintreeSubmit(String clientToken) {

        DropInRequest dropInRequest = new DropInRequest();
        dropInRequest.setPayPalDisabled(true);

        DropInClient dropInClient = new DropInClient(this, clientToken);
        dropInClient.launchDropIn(dropInRequest);
    }

    /**
     * Carries the status and the client token from getToken's background step to its UI-thread
     * step.
     */
    private class Wrapper {
        private String token;
        private String status;
    }

    /**
     * Fetches a Braintree client token on a worker thread behind the spinner overlay, records the
     * server's threeDSrequest flag (default true) and, on "OK", starts the Drop-In.
     */
    private class getToken extends AsyncTask<Context, Void, AddCardRecharge.Wrapper> {
        private final ProgressBar progressBar = findViewById(R.id.spinner);
        private final RelativeLayout blur = findViewById(R.id.blur_layout);

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            blur.setVisibility(View.VISIBLE);
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Wrapper doInBackground(final Context... args) {

            String token = "";
            String status = "";

            JSONObject jsonBraintreeData = GlobalFunctions.serviceApi(AddCardRecharge.this, "getBraintreeToken", null);
            Log.i("getBraintreeToken", String.valueOf(jsonBraintreeData));

            if (jsonBraintreeData != null) {
                try {
                    status = jsonBraintreeData.getString("status");
                    // status is assigned before token, so a reply that has a status but no
                    // client_token keeps that status with an empty token.
                    token = jsonBraintreeData.getString("client_token");
                    threeDSrequest = jsonBraintreeData.optBoolean("threeDSrequest", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Wrapper wrapper = new Wrapper();
            wrapper.status = status;
            wrapper.token = token;

            return wrapper;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final Wrapper wrapper) {
            progressBar.setVisibility(View.INVISIBLE);
            blur.setVisibility(View.INVISIBLE);

            // Status strings are compared exactly; an empty status from a null response falls
            // through to the generic error.
            if (wrapper.status.equals("NOT ACCETTABLE")) {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(AddCardRecharge.this, R.string.server_parameters_errror, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (wrapper.status.equals("EMAIL NOT VALID")) {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(AddCardRecharge.this, R.string.email_not_valid, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (wrapper.status.equals("OK")) {
                onBraintreeSubmit(wrapper.token);
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(AddCardRecharge.this, R.string.generic_error, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Acts only on request code 10 with RESULT_OK and myResult "OK"; any other result leaves the
     * screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 10) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                String myResult = intent.getStringExtra("myResult");
                if (myResult.equals("OK")) {

                    // For braintree the returned token becomes the nonce that WalletPay sends to
                    // addCredit.
                    paymentGateway=intent.getStringExtra("paymentGateway");
                    if (paymentGateway.equals("braintree")){
                        payment_method_nonce=intent.getStringExtra("token");
                    }
                    if (intent.getStringExtra("activate3dsBraintree")!=null){
                        activate3dsBraintree=intent.getStringExtra("activate3dsBraintree");
                    }
                    // Either value may be null if checkout did not return it, in which case
                    // paymentSuccess skips the wallet merge.
                    walletCredit=intent.getStringExtra("walletCredit");
                    walletDateTimeExpire=intent.getStringExtra("walletDateTimeExpire");

                    // Stripe goes straight to paymentSuccess without calling addCredit; every
                    // other gateway goes through WalletPay, which posts addCredit.
                    if (paymentGateway.equals("stripe")){
                        paymentSuccess();
                    } else {
                        new WalletPay().execute(new Context[0]);
                    }
                }
            }
        }
    }

    public void onDropInSuccess(@NonNull DropInResult dropInResult) {
        PaymentMethodNonce paymentMethodNonce = dropInResult.getPaymentMethodNonce();
        paymentMethodNonce.getString();
    }

    public void onDropInFailure(@NonNull Exception error) {
        if (error instanceof UserCanceledException) {
            // the user canceled
        }
    }
}
