/*
 * Posts the given payment method to the remove URL and reads a RemovePaymentResult; login
 * required.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.RemovePaymentResult;
import de.rendavia.mticket.request.Request;

/**
 * Removes a stored payment method of the customer.
 */
public class RemovePaymentRequest extends Request<RemovePaymentResult> {

    public RemovePaymentRequest(Context context, Payment payment) {
        // The whole Payment object is serialized as the body, with all of its fields.
        super(context, BackendManager.getActiveBackend().getPaymentMethodRemoveUrl(), payment, RemovePaymentResult.class, true);
    }
}
