/*
 * Fetches one sync document from the active backend and applies it in three steps. The server time
 * goes to ServerClock, the week colours are encrypted into a file, and each ticket's meta JSON
 * goes into table ticket inside a single transaction. If the fetch fails, the only result sent is
 * a sync failure. Otherwise the results run META_STARTED, META_FINISHED or META_FAILED with the
 * handled ids, then META_STOPPED and SYNC_FINISHED with a success flag. A stop request is checked
 * only after the time and colours are written, so those two are updated whenever the fetch
 * succeeds.
 */
package de.rendavia.mticket.task.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CryptoHelper;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.ticket.TicketColumns;
import de.rendavia.mticket.task.SyncJob;
import de.rendavia.mticket.util.GsonProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Syncs the customer's ticket list: the server time (ServerClock), the week colours (kept
 * encrypted in TicketSyncService's file) and the tickets' meta data (column META of table ticket;
 * a ticket's downloaded data is kept). The ticket data is downloaded by TicketDownloadTask.
 */
public class TicketSyncTask extends SyncJob {

    private static final String TAG = TicketSyncTask.class.getSimpleName();

    /** Result codes; data: EXTRA_SIZE, EXTRA_TICKET_IDS (with the status on failure), EXTRA_SUCCESS. */
    public static final int RESULT_META_STARTED = 0;
    public static final int RESULT_META_FINISHED = 1;
    public static final int RESULT_META_FAILED = 2;
    public static final int RESULT_META_STOPPED = 3;
    public static final int RESULT_SYNC_FINISHED = 4;
    /**
     * Shares SyncJob's generic RESULT_FAILED code, so a listener handling that code also sees
     * fetch failures from this task.
     */
    public static final int RESULT_SYNC_FAILED = RESULT_FAILED;
    public static final String EXTRA_SIZE = "size";
    public static final String EXTRA_TICKET_IDS = "ticket_ids";
    public static final String EXTRA_SUCCESS = "success";

    public TicketSyncTask(Context context, DatabaseHelper dbHelper) {
        super(context, dbHelper);
    }

    @Override
    public void run() {
        JsonObject sync;
        try {
            sync = fetch(context, BackendManager.getActiveBackend().getSyncUrl(), null);
        } catch (Failure failure) {
            // Nothing has been written at this point. The task ends here without sending any of
            // the later codes.
            send(RESULT_SYNC_FAILED, failure.toResultData());
            return;
        }
        // These two steps run even when a stop was requested; only ticket storage checks for a
        // stop.
        ServerClock.update(context, sync.get("serverTime").getAsLong());
        writeWeekColors(sync.get("weekColors"));

        // A stopped sync stores no tickets.
        boolean success = !isStopped();
        if (success) {
            Bundle data = new Bundle();
            // Tells listeners up front how many tickets the answer holds, e.g. 5 for a
            // five-element array, before any are stored.
            data.putInt(EXTRA_SIZE, sync.getAsJsonArray("tickets").size());
            send(RESULT_META_STARTED, data);
            // storeTickets fills this as it goes. On failure it still holds the ids handled before
            // the exception, even though the rolled-back transaction kept none of their rows.
            ArrayList<String> ids = new ArrayList<>();
            try {
                storeTickets(sync, ids);
                data = new Bundle();
            } catch (RuntimeException e) {
                Logger.error(TAG, e);
                success = false;
                // Any runtime error from parsing or SQLite marks the meta step failed, with -1 as
                // the status because there is no HTTP status to give.
                data = BaseResultReceiver.toResultData(new HttpResponseStatus(-1));
            }
            data.putStringArrayList(EXTRA_TICKET_IDS, ids);
            send(success ? RESULT_META_FINISHED : RESULT_META_FAILED, data);
        }
        // Sent on every path past the fetch, whether or not the meta step ran, right before the
        // final summary.
        send(RESULT_META_STOPPED, null);
        Bundle data = new Bundle();
        data.putBoolean(EXTRA_SUCCESS, success);
        send(RESULT_SYNC_FINISHED, data);
    }

    /**
     * Adds the tickets that are new and updates the meta data of those without downloaded data.
     */
    private void storeTickets(JsonObject sync, ArrayList<String> ids) {
        String backendId = BackendManager.getActiveBackend().getBackendId();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction covers all tickets. Every row change commits together, or, if any ticket
        // throws, endTransaction runs without setTransactionSuccessful and none commit.
        db.beginTransaction();
        try {
            for (JsonElement meta : sync.getAsJsonArray("tickets")) {
                // Parsed only for the id and purchase id; the stored META is the element's own
                // JSON string.
                Ticket ticket = GsonProvider.getGson().fromJson(meta, Ticket.class);
                ContentValues values = new ContentValues();
                values.put(TicketColumns.TICKET_ID.columnName, ticket.getId());
                values.put(TicketColumns.PURCHASE_ID.columnName, ticket.getPurchaseId());
                values.put(TicketColumns.BACKEND_KEY.columnName, backendId);
                values.put(TicketColumns.META.columnName, meta.toString());
                // CONFLICT_IGNORE makes the insert return -1 when no row is added, as when the key
                // already exists. That row is then updated only while its TEMPLATE is NULL. A
                // ticket whose data was already downloaded matches no rows, so its META stays as
                // the download left it.
                if (db.insertWithOnConflict("ticket", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    db.update("ticket", values, TicketColumns.TICKET_ID + " = ? AND " + TicketColumns.TEMPLATE
                            + " IS NULL", new String[]{ticket.getId()});
                }
                // Every ticket of the answer is listed, whether it was inserted, updated or left
                // unchanged.
                ids.add(ticket.getId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void writeWeekColors(JsonElement weekColors) {
        try {
            // A FileOutputStream opened without append truncates the file, so each sync replaces
            // the previous colours completely.
            FileOutputStream out = new FileOutputStream(TicketSyncService.getTicketTemplateColorFile(context));
            try {
                out.write(CryptoHelper.encrypt(weekColors.toString().getBytes(Charset.forName("UTF-8")),
                        CryptoHelper.getKey()));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A write failure is only logged; it does not change the success flag the sync
            // reports.
            Logger.error(TAG, e);
        }
    }
}
