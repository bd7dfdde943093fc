/*
 * Copies the preset values of a payment's additional fields into the given map, keyed by field
 * name. A null payment, or one without additional fields, leaves the map untouched. Fields with a
 * null value are skipped, and a repeated name keeps the last value.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.FieldDefinition;

import java.util.Map;

/**
 * The hidden parameters of a payment: the values its additional payment_method fields carry
 * already (field name to value).
 */
public final class PaymentParams {

    private PaymentParams() {
    }

    public static void collect(Context context, Payment payment, Map<String, String> out) {
        if (payment != null && payment.hasAdditionalFields()) {
            for (FieldDefinition field : payment.getAdditionalFields()) {
                if (field.getValue() != null) {
                    out.put(field.getName(), field.getValue());
                }
            }
        }
    }
}
