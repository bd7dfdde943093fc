/*
 * Posts a purchase's basket identifier to the receipt URL and returns the answer as a raw
 * JsonObject; only a logged-in user may send it.
 */
package de.rendavia.mticket.request.receipt;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.request.Request;

/**
 * Asks the server to send the receipt of a purchase ({"basketGuid"}); the answer is {"message"}.
 */
public class ReceiptRequest extends Request<JsonObject> {

    public ReceiptRequest(Context context, String basketGuid) {
        super(context, BackendManager.getActiveBackend().getRequestReceiptUrl(), body(basketGuid), JsonObject.class, true);
    }

    /**
     * A null basketGuid is added as a JSON null, and Gson drops null members by default unless the
     * app's Gson is configured otherwise.
     */
    private static JsonObject body(String basketGuid) {
        JsonObject body = new JsonObject();
        body.addProperty("basketGuid", basketGuid);
        return body;
    }
}
