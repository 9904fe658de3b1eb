/* Billing stand-in for the Braintree drop-in (see DropInClient): a request to verify the card with 3-D Secure. */
package com.braintreepayments.api;

public class ThreeDSecureRequest {
    private String amount;

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
