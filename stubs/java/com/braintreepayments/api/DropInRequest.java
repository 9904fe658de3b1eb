/* Billing stand-in for the Braintree drop-in (see DropInClient). */
package com.braintreepayments.api;

public class DropInRequest {
    private boolean payPalDisabled;

    public void setPayPalDisabled(boolean payPalDisabled) {
        this.payPalDisabled = payPalDisabled;
    }
}
