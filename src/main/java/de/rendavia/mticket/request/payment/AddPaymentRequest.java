/*
 * Posts a payment method to add and reads the answer as an AddPaymentResult; only for a logged-in
 * user.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.payment.AddPaymentResult;
import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.mticket.request.Request;

/**
 * Adds a payment method; the answer names the page to register it at until it is added.
 */
public class AddPaymentRequest extends Request<AddPaymentResult> {

    public AddPaymentRequest(Context context, PaymentAddBody body) {
        // needsLogin is true, so auth type NONE stops the call with a RequestException.
        super(context, BackendManager.getActiveBackend().getPaymentMethodAddUrl(), body, AddPaymentResult.class, true);
    }
}
