/*
 * Shows the account stored as JSON under USERDATA in the default shared preferences and routes
 * each button to another screen. onCreate wires the buttons once. onResume rereads the stored data
 * on every return, so edits or logins made on other screens show up here. The user's status
 * decides which buttons are visible.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account: the user's nickname, email and wallet from USERDATA, and the way to the wallet
 * top-up, the RFID card, the transactions, the invoice data, and editing or logging in.
 */
public class MyAccount extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_account);

        // Wallet, edit, login and signup pass a "mode" extra. The other buttons pass null, which
        // open leaves out of the intent.
        findViewById(R.id.buttonWallet).setOnClickListener(v -> open(AddCardRecharge.class, "chargeWallet"));
        findViewById(R.id.buttonRfid).setOnClickListener(v -> open(ShippingRfidAddress.class, null));
        findViewById(R.id.buttonTransactions).setOnClickListener(v -> open(ListTransactions.class, null));
        findViewById(R.id.buttonInvoice).setOnClickListener(v -> open(Invoice.class, null));
        findViewById(R.id.buttonEdit).setOnClickListener(v -> open(Registration.class, "edit"));
        findViewById(R.id.buttonLogin).setOnClickListener(v -> open(Registration.class, "login"));
        findViewById(R.id.buttonSignup).setOnClickListener(v -> open(Registration.class, "signup"));
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When nothing is stored, getString returns "" and new JSONObject("") throws
        // JSONException, so status stays LOGOUT.
        String status = "LOGOUT";
        try {
            JSONObject user = new JSONObject(PreferenceManager.getDefaultSharedPreferences(this).getString("USERDATA", "")).getJSONObject("user");
            // The status is read before "data". If "data" is missing, the real status is kept, but
            // the text fields keep their earlier contents.
            status = user.getString("status");
            JSONObject data = user.getJSONObject("data");
            ((TextView) findViewById(R.id.nickname)).setText(data.optString("nickname"));
            ((TextView) findViewById(R.id.email)).setText(data.optString("email"));
            ((TextView) findViewById(R.id.walletCredit)).setText(data.optString("walletCredit") + " " + data.optString("walletCurrency"));
            ((TextView) findViewById(R.id.walletExpire)).setText(data.optString("walletDateTimeExpire"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logged in, the account's own screens; otherwise the way to log in (and, with no account, to sign up).
        boolean logged = status.equals("LOGGED");
        // For example, with status "LOGGED" these five buttons show and login and signup hide.
        for (int id : new int[]{R.id.buttonWallet, R.id.buttonRfid, R.id.buttonTransactions, R.id.buttonInvoice, R.id.buttonEdit})
            findViewById(id).setVisibility(logged ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonLogin).setVisibility(logged ? View.GONE : View.VISIBLE);
        // Signup appears only when the status is exactly LOGOUT. Any other status besides LOGGED
        // shows login alone.
        findViewById(R.id.buttonSignup).setVisibility(status.equals("LOGOUT") ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the screen, adding "mode" only when it is non-null.
     */
    private void open(Class<?> screen, String mode) {
        Intent intent = new Intent(this, screen);
        if (mode != null)
            intent.putExtra("mode", mode);
        startActivity(intent);
    }
}
