/*
 * Wraps the single payment returned after a removal.
 */
package de.rendavia.mticket.model.payment;

/**
 * Response of removing a payment: {"payment"}.
 */
public class RemovePaymentResult {

    private Payment payment;

    public Payment getPayment() {
        return payment;
    }
}
