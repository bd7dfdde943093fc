/*
 * Fetches the logged-in customer's credits with a GET and reads them as a list.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.request.Request;

import java.util.List;

/**
 * The customer's credits.
 */
public class CustomerCreditRequest extends Request<List<CreditTicket>> {

    public CustomerCreditRequest(Context context) {
        // The body is null, so the call is a GET. TypeToken builds the List<CreditTicket> type,
        // which a Class literal cannot express because of erasure.
        super(context, BackendManager.getActiveBackend().getCustomerCreditUrl(), null,
                TypeToken.getParameterized(List.class, CreditTicket.class).getType(), true);
    }
}
