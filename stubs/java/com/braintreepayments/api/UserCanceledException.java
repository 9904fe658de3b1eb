/* Billing stand-in for the Braintree drop-in (see DropInClient). */
package com.braintreepayments.api;

public class UserCanceledException extends Exception {
    UserCanceledException(String message) {
        super(message);
    }
}
