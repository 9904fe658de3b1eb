/*
 * Billing stand-in for the Braintree drop-in (a payment service, not rebuilt here). It answers
 * unpaid: every launch ends as if the user cancelled. Only test code may set `paid`, and then a
 * launch returns a payment method nonce, marked "tokencc_3ds_" when the request asked for 3-D
 * Secure (the backend stand-in reads that mark as a verified card).
 */
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

public class DropInClient {
    public static boolean paid;

    private DropInListener listener;

    public DropInClient(FragmentActivity activity, String authorization) {
    }

    public void setListener(DropInListener listener) {
        this.listener = listener;
    }

    public void launchDropIn(DropInRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (paid) {
                listener.onDropInSuccess(new DropInResult(new PaymentMethodNonce((request.threeDSecureRequest != null ? "tokencc_3ds_" : "tokencc_") + System.nanoTime())));
            } else {
                listener.onDropInFailure(new UserCanceledException("User canceled DropIn."));
            }
        });
    }
}
