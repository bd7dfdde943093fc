/*
 * Posts the permission form values to the revoke URL and reads a TConnectRevokeResponse; only a
 * logged-in user may send it.
 */
package de.rendavia.mticket.request.tconnect;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.tconnect.TConnectRevokeResponse;
import de.rendavia.mticket.request.Request;

/**
 * Revokes the connections checked in the permissions form (all its values).
 */
public class TConnectRevokeRequest extends Request<TConnectRevokeResponse> {

    public TConnectRevokeRequest(Context context, JsonObject values) {
        // The whole values object is sent, checked or not; the server decides what is revoked.
        super(context, BackendManager.getActiveBackend().getConnectRevokeUrl(), values, TConnectRevokeResponse.class, true);
    }
}
