/*
 * Posts the customer form values to the save URL and reads the answer as a raw JsonObject for the
 * caller to inspect.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.request.Request;

/**
 * Saves the customer data form (registers a customer when nobody is logged in); the answer is
 * {"customer"} or {"errors"} (field name to message).
 */
public class CustomerSaveRequest extends Request<JsonObject> {

    public CustomerSaveRequest(Context context, JsonObject values) {
        // The values are serialized at the first prepare() or execute(), so edits to the
        // JsonObject before then are still sent.
        super(context, BackendManager.getActiveBackend().getCustomerSaveUrl(), values, JsonObject.class, false);
    }
}
