/*
 * Converts a row of the older ticket_template table into a TicketTemplate by assembling JSON that
 * Gson maps; only the header, images, purchase id and backend key are carried over.
 */
package de.rendavia.mticket.storage.ticket;

import android.database.Cursor;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.storage.common.CursorJson;
import de.rendavia.mticket.util.GsonProvider;

/**
 * Reader of the old table ticket_template, whose rows the upgrade moves into ticket.TEMPLATE.
 */
public final class TicketTemplateStore {

    private TicketTemplateStore() {
    }

    /**
     * Reads a row: HEADER and IMAGES hold the JSON of the template content's header and images.
     */
    public static TicketTemplate fromCursor(Cursor cursor) {
        // Header and images become members of a nested "content" object, not of the template
        // itself.
        JsonObject content = new JsonObject();
        CursorJson.putJson(content, "header", cursor, TicketTemplateColumns.HEADER.columnName);
        CursorJson.putJson(content, "images", cursor, TicketTemplateColumns.IMAGES.columnName);
        JsonObject json = new JsonObject();
        CursorJson.putString(json, "purchaseId", cursor, TicketTemplateColumns.PURCHASE_ID.columnName);
        CursorJson.putString(json, "backendKey", cursor, TicketTemplateColumns.BACKEND_KEY.columnName);
        // Content is added even when neither column put anything, so the template always gets a
        // content object.
        json.add("content", content);
        return GsonProvider.getGson().fromJson(json, TicketTemplate.class);
    }
}
