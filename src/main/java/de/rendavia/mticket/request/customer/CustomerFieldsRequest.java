/*
 * Fetches the customer data form with a GET, as a list of field definitions, without needing a
 * login.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.Request;

import java.util.List;

/**
 * The customer data form, filled with the customer's values (empty for a registration).
 */
public class CustomerFieldsRequest extends Request<List<FieldDefinition>> {

    public CustomerFieldsRequest(Context context) {
        // needsLogin is false, so the form also loads when the auth type is NONE, as it is for a
        // registration.
        super(context, BackendManager.getActiveBackend().getCustomerFieldsUrl(), null,
                TypeToken.getParameterized(List.class, FieldDefinition.class).getType(), false);
    }
}
