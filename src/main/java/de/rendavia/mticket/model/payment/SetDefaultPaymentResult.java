/*
 * Wraps the single payment returned after it became the default.
 */
package de.rendavia.mticket.model.payment;

/**
 * Response of making a payment the default: {"payment"}.
 */
public class SetDefaultPaymentResult {

    private Payment payment;

    public Payment getPayment() {
        return payment;
    }
}
