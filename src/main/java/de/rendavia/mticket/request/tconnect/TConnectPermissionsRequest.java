/*
 * Fetches, with a GET, the customer's connected services as a TConnectPermissionsResponse; login
 * required.
 */
package de.rendavia.mticket.request.tconnect;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.tconnect.TConnectPermissionsResponse;
import de.rendavia.mticket.request.Request;

/**
 * The services the customer has connected (as form blocks).
 */
public class TConnectPermissionsRequest extends Request<TConnectPermissionsResponse> {

    public TConnectPermissionsRequest(Context context) {
        // With auth type NONE, execute() throws a RequestException before opening a connection.
        super(context, BackendManager.getActiveBackend().getConnectListUrl(), null, TConnectPermissionsResponse.class, true);
    }
}
