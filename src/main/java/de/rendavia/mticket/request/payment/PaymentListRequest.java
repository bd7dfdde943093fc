/*
 * Fetches the customer's payment methods with a GET and parses them as a list; login required.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.request.Request;

import java.util.List;

/**
 * The customer's payment methods: the stored ones and those that can be added.
 */
public class PaymentListRequest extends Request<List<Payment>> {

    public PaymentListRequest(Context context) {
        // The body is null, so this is a GET. The generic list type comes from TypeToken because
        // erasure removes the element type.
        super(context, BackendManager.getActiveBackend().getPaymentMethodListUrl(), null,
                TypeToken.getParameterized(List.class, Payment.class).getType(), true);
    }
}
