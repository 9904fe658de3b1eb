/* Billing stand-in for the Braintree drop-in (see DropInClient). */
package com.braintreepayments.api;

public interface DropInListener {
    void onDropInSuccess(DropInResult dropInResult);

    void onDropInFailure(Exception error);
}
