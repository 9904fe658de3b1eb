/* Billing stand-in for the Braintree drop-in (see DropInClient). */
package com.braintreepayments.api;

public class PaymentMethodNonce {
    private final String nonce;

    PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getString() {
        return nonce;
    }
}
