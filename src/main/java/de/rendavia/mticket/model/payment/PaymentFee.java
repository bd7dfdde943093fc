/*
 * Fee text with a validity flag; the text is returned even when valid is false, so callers check
 * isValid() themselves.
 */
package de.rendavia.mticket.model.payment;

/**
 * Fee of a payment: {"valid", "feeText"}.
 */
public class PaymentFee {

    private boolean valid;
    private String feeText;

    public boolean isValid() {
        return valid;
    }

    public CharSequence getFeeText() {
        return feeText;
    }
}
