/*
 * onCreate keeps any gateway the caller named, then GetClientToken runs on a background thread. It
 * calls getPaymentGateway only when no gateway was named, and then calls getBraintreeToken.
 * onPostExecute launches the drop-in with that token. The DropInListener callbacks set the result
 * and finish the activity.
 */
package com.zalmevik.nextcharge;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.ThreeDSecureRequest;
import com.zalmevik.nextcharge.app.GlobalFunctions;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The card payment for ChargeNow and AddCardRecharge: asks the server for the payment gateway and
 * its client token, runs the drop-in, and returns myResult "OK" with paymentGateway and token
 * (the payment method nonce) when the user paid. A cancelled or failed checkout returns
 * RESULT_CANCELED.
 */
public class CheckoutActivity extends FragmentActivity implements DropInListener {

    /**
     * Either the caller's paymentGateway extra or the server's answer. It is returned unchanged in
     * the result.
     */
    private String paymentGateway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout);
        paymentGateway = getIntent().getStringExtra("paymentGateway");
        new GetClientToken().execute();
    }

    private class GetClientToken extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // A named gateway, as on a 3-D Secure retry, skips the server lookup.
            if (paymentGateway == null) {
                HashMap<String, String> params = new HashMap<>();
                // Only the extras the caller actually set are copied into the request.
                // uidConnector is a long extra and defaults to 0.
                for (String key : new String[]{"service", "amount", "paymentCurrency", "emailUser", "shippingMethod"})
                    if (getIntent().getStringExtra(key) != null)
                        params.put(key, getIntent().getStringExtra(key));
                params.put("uidConnector", String.valueOf(getIntent().getLongExtra("uidConnector", 0)));
                JSONObject gateway = GlobalFunctions.serviceApi(CheckoutActivity.this, "getPaymentGateway", params);
                // A missing or non-OK gateway reply returns a null token, so the activity finishes
                // without a result, which the caller receives as RESULT_CANCELED.
                if (gateway == null || !gateway.optString("status").equals("OK"))
                    return null;
                paymentGateway = gateway.optString("paymentGateway");
            }
            JSONObject token = GlobalFunctions.serviceApi(CheckoutActivity.this, "getBraintreeToken", null);
            // The client token is returned only when the status is "OK"; otherwise null goes to
            // onPostExecute.
            return token != null && token.optString("status").equals("OK") ? token.optString("client_token") : null;
        }

        @Override
        protected void onPostExecute(String clientToken) {
            if (clientToken == null) {
                Toast.makeText(CheckoutActivity.this, R.string.payment_not_executed, Toast.LENGTH_LONG).show();
                // Finishing without setResult also reports RESULT_CANCELED to the caller.
                finish();
                return;
            }
            DropInRequest dropInRequest = new DropInRequest();
            // Callers name the gateway only when the server asked for 3-D Secure: the card is
            // then verified for the amount.
            if (getIntent().getStringExtra("paymentGateway") != null) {
                ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest();
                threeDSecureRequest.setAmount(getIntent().getStringExtra("amount"));
                dropInRequest.setThreeDSecureRequest(threeDSecureRequest);
            }
            // The listener is set before launchDropIn, so the success and failure callbacks reach
            // this activity.
            DropInClient dropInClient = new DropInClient(CheckoutActivity.this, clientToken);
            dropInClient.setListener(CheckoutActivity.this);
            dropInClient.launchDropIn(dropInRequest);
        }
    }

    @Override
    public void onDropInSuccess(@NonNull DropInResult dropInResult) {
        Intent data = new Intent();
        data.putExtra("myResult", "OK");
        data.putExtra("paymentGateway", paymentGateway);
        // The nonce string is what the caller sends as idPaymentGateway.
        data.putExtra("token", dropInResult.getPaymentMethodNonce().getString());
        // Copies the caller's flag back unchanged.
        data.putExtra("activate3dsBraintree", getIntent().getStringExtra("activate3dsBraintree"));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onDropInFailure(@NonNull Exception error) {
        Toast.makeText(this, R.string.payment_not_executed, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
