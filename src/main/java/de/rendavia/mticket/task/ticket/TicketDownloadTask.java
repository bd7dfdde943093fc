/*
 * Works through ticket ids one at a time. The ids are either the list given to the constructor or,
 * when that is null, the ids that missingIds reads for the active backend. For each id it posts a
 * query naming only that id to the backend's ticket URL. It then takes the first object of the
 * returned "tickets" array and writes it into table ticket through store. Progress goes out
 * through send before and after every ticket, and isStopped is checked before each one.
 */
package de.rendavia.mticket.task.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.mticket.task.SyncJob;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import static de.rendavia.mticket.storage.ticket.TicketColumns.*;

/**
 * Downloads the data of tickets (META and TEMPLATE as the server's exact strings, their signatures,
 * the certificate, the Aztec content) into table ticket: of the given tickets, else of every
 * ticket of the active backend that has none. Reports per ticket 0 started, 1 finished or -1
 * failed (with the status), then 2 all finished; the data always holds "ticket_id".
 */
public class TicketDownloadTask extends SyncJob {

    private static final String EXTRA_TICKET_ID = "ticket_id";
    /**
     * Pairs each column of table ticket with the member of the server's JSON row that fills it;
     * store copies them in this order. Every member must be present and non-null in the row,
     * because row.get returns null for a missing member and getAsString is then called on it.
     */
    private static final String[][] ROW_MEMBERS = {{META.columnName, "meta"},
            {META_SIGNATURE.columnName, "metaSignature"}, {TEMPLATE.columnName, "template"},
            {TEMPLATE_SIGNATURE.columnName, "templateSignature"}, {CERTIFICATE.columnName, "certificate"},
            {AZTEC_CONTENT.columnName, "aztecContent"}, {PURCHASE_ID.columnName, "purchaseId"}};

    /**
     * Null selects the missing-data mode; the list reference is kept as given, not copied.
     */
    private final List<String> ticketIds;

    public TicketDownloadTask(Context context, DatabaseHelper dbHelper) {
        this(context, dbHelper, null);
    }

    /**
     * @param ticketIds the tickets to download; null for those without data
     */
    public TicketDownloadTask(Context context, DatabaseHelper dbHelper, List<String> ticketIds) {
        super(context, dbHelper);
        this.ticketIds = ticketIds;
    }

    @Override
    public void run() {
        Backend backend = BackendManager.getActiveBackend();
        // The backend is read once before the loop, so every id of this run is queried and stored
        // against the same backend id.
        for (String id : ticketIds != null ? ticketIds : missingIds(backend.getBackendId())) {
            if (isStopped()) {
                // Returning here also skips the final code 2, so a listener gets no completion
                // report for a stopped run.
                return;
            }
            send(0, ticketData(new Bundle(), id));
            try {
                JsonObject query = new JsonObject();
                JsonArray ids = new JsonArray();
                ids.add(id);
                query.add("ids", ids);
                JsonArray rows = fetch(context, backend.getTicketUrl(), query).getAsJsonArray("tickets");
                // An empty answer is reported as HTTP 404 for this id, and the loop moves on
                // without storing anything.
                if (rows.size() == 0) {
                    send(RESULT_FAILED, ticketData(BaseResultReceiver.toResultData(
                            new HttpResponseStatus(HttpURLConnection.HTTP_NOT_FOUND)), id));
                    continue;
                }
                // Only the first row is used, since the query names a single id.
                store(rows.get(0).getAsJsonObject(), id, backend.getBackendId());
                send(1, ticketData(new Bundle(), id));
            } catch (Failure failure) {
                // The failure is reported with its own result data for this id, and the loop
                // continues with the next one.
                send(RESULT_FAILED, ticketData(failure.toResultData(), id));
            }
        }
        // The final report carries a null ticket_id because it refers to no single ticket.
        send(2, ticketData(new Bundle(), null));
    }

    /**
     * Puts the id into the given bundle and returns that same bundle, so the call can sit inside
     * send.
     */
    private static Bundle ticketData(Bundle data, String ticketId) {
        data.putString(EXTRA_TICKET_ID, ticketId);
        return data;
    }

    private List<String> missingIds(String backendId) {
        List<String> ids = new ArrayList<>();
        // Selects this backend's tickets whose TEMPLATE column is still NULL, which is the state
        // TicketSyncTask leaves a row in when it stores meta data only.
        Cursor cursor = dbHelper.getReadableDatabase().query("ticket", new String[]{TICKET_ID.columnName},
                BACKEND_KEY + " = ? AND " + TEMPLATE + " IS NULL", new String[]{backendId}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return ids;
    }

    private void store(JsonObject row, String id, String backendId) {
        ContentValues values = new ContentValues();
        values.put(TICKET_ID.columnName, id);
        values.put(BACKEND_KEY.columnName, backendId);
        for (String[] member : ROW_MEMBERS) {
            values.put(member[0], row.get(member[1]).getAsString());
        }
        // CONFLICT_REPLACE deletes a row with a conflicting key and inserts this one. Any column
        // not set in values (everything beyond the ticket id, the backend key and ROW_MEMBERS)
        // therefore falls back to its default.
        dbHelper.getWritableDatabase().insertWithOnConflict("ticket", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
