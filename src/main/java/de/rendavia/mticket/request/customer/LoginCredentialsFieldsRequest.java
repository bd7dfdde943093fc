/*
 * Fetches the login change form with a GET, as field definitions; only a logged-in user may
 * request it.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.Request;

import java.util.List;

/**
 * The form to change the login (user name, password).
 */
public class LoginCredentialsFieldsRequest extends Request<List<FieldDefinition>> {

    public LoginCredentialsFieldsRequest(Context context) {
        // With auth type NONE, execute() throws before any connection opens.
        super(context, BackendManager.getActiveBackend().getLoginCredentialsFieldsUrl(), null,
                TypeToken.getParameterized(List.class, FieldDefinition.class).getType(), true);
    }
}
