/*
 * Reports whether browser payment is available; getAvailability always returns 0, the available
 * state.
 */
package de.rendavia.mticket.browserpayment;

/**
 * Availability of browser payment in this build.
 */
public final class PaymentCodes {

    private PaymentCodes() {
    }

    /**
     * 0: available (a payment page opens in the browser).
     */
    public static int getAvailability() {
        return 0;
    }
}
