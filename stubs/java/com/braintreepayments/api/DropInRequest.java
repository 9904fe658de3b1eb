/* Billing stand-in for the Braintree drop-in (see DropInClient). */
package com.braintreepayments.api;

/**
 * Unlike Braintree, disabling PayPal changes nothing here; launches read only the 3-D Secure
 * request.
 */
public class DropInRequest {
    private boolean payPalDisabled;
    ThreeDSecureRequest threeDSecureRequest;

    public void setPayPalDisabled(boolean payPalDisabled) {
        this.payPalDisabled = payPalDisabled;
    }

    public void setThreeDSecureRequest(ThreeDSecureRequest threeDSecureRequest) {
        this.threeDSecureRequest = threeDSecureRequest;
    }
}
