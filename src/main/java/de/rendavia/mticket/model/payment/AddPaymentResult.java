/*
 * Result of adding a payment; callers branch on hasAction() first, reading getAction() when true
 * and getPayment() otherwise.
 */
package de.rendavia.mticket.model.payment;

import de.rendavia.mticket.model.PaymentAction;

/**
 * Response of adding a payment: {"action"} when a page must follow, else {"payment"}.
 */
public class AddPaymentResult {

    private PaymentAction action;
    private Payment payment;

    public boolean hasAction() {
        return action != null;
    }

    public PaymentAction getAction() {
        return action;
    }

    public Payment getPayment() {
        return payment;
    }
}
