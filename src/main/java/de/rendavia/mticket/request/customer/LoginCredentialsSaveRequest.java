/*
 * Posts the changed login values and returns the answer as a raw JsonObject; login required.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.request.Request;

/**
 * Saves a changed login; the answer is {"message"} or {"errors"}.
 */
public class LoginCredentialsSaveRequest extends Request<JsonObject> {

    public LoginCredentialsSaveRequest(Context context, JsonObject values) {
        // Like CustomerSaveRequest, but needsLogin is true.
        super(context, BackendManager.getActiveBackend().getLoginCredentialsSaveUrl(), values, JsonObject.class, true);
    }
}
