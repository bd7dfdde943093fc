/*
 * Posts the chosen payment method to the set-default URL and reads a SetDefaultPaymentResult; only
 * a logged-in user may send it.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.SetDefaultPaymentResult;
import de.rendavia.mticket.request.Request;

/**
 * Makes a stored payment method the customer's default.
 */
public class SetDefaultPaymentRequest extends Request<SetDefaultPaymentResult> {

    public SetDefaultPaymentRequest(Context context, Payment payment) {
        // The Payment is serialized at the first prepare() or execute(), so changes before then
        // are still sent.
        super(context, BackendManager.getActiveBackend().getPaymentMethodSetDefaultUrl(), payment,
                SetDefaultPaymentResult.class, true);
    }
}
