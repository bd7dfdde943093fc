/*
 * Stores and reads the Tickets of one backend in table ticket. replaceList writes each Ticket as
 * Gson JSON into META. dataFromCursor reads TEMPLATE, the signatures and the certificate into a
 * TicketData, and query attaches that to each Ticket. query is the only read path behind
 * getTicket, getTickets and the expiry filter select, and it skips rows whose META is NULL. The
 * static fromCursor reads rows of the older ticket_meta table instead.
 */
package de.rendavia.mticket.storage.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketData;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.storage.common.CursorJson;
import de.rendavia.mticket.util.GsonProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tickets of one backend (table ticket): META holds the Ticket's JSON, TEMPLATE the
 * TicketTemplate's JSON, beside the signatures of both and the certificate they are checked with.
 */
public class TicketStore {

    private static final String TICKET_ID = TicketColumns.TICKET_ID.columnName;
    private static final String BACKEND_KEY = TicketColumns.BACKEND_KEY.columnName;
    private static final String META = TicketColumns.META.columnName;

    private final Context context;
    private final DatabaseHelper dbHelper;
    /**
     * Scopes getTickets, hasTickets and replaceList; getTicket and getTicketData do not use it.
     */
    private final String backendId;

    /**
     * A store of the active backend's tickets.
     */
    public TicketStore(Context context, DatabaseHelper dbHelper) {
        // The active backend is read once, here, so a later backend switch does not affect this
        // store.
        this(context, dbHelper, BackendManager.getActiveBackend().getBackendId());
    }

    public TicketStore(Context context, DatabaseHelper dbHelper, String backendId) {
        this.context = context;
        this.dbHelper = dbHelper;
        this.backendId = backendId;
    }

    /**
     * Reads a row of the old table ticket_meta as a Ticket.
     */
    public static Ticket fromCursor(Cursor cursor) {
        // Maps ticket_meta columns to Ticket's JSON member names, e.g. valid_datetime_string
        // becomes "validityText", then lets Gson build the Ticket.
        JsonObject json = new JsonObject();
        CursorJson.putString(json, "purchaseId", cursor, TicketMetaColumns.PURCHASE_ID.columnName);
        CursorJson.putString(json, "backendKey", cursor, TicketMetaColumns.BACKEND_KEY.columnName);
        CursorJson.putString(json, "title", cursor, TicketMetaColumns.TITLE.columnName);
        CursorJson.putString(json, "description", cursor, TicketMetaColumns.DESCRIPTION.columnName);
        CursorJson.putString(json, "distribution", cursor, TicketMetaColumns.DISTRIBUTION_METHOD.columnName);
        CursorJson.putString(json, "validityText", cursor, TicketMetaColumns.VALID_DATETIME_STRING.columnName);
        CursorJson.putLong(json, "validFrom", cursor, TicketMetaColumns.VALIDITY_BEGIN.columnName);
        CursorJson.putLong(json, "validUntil", cursor, TicketMetaColumns.VALIDITY_END.columnName);
        CursorJson.putBoolean(json, "anonymous", cursor, TicketMetaColumns.ANONYMOUS.columnName);
        CursorJson.putBoolean(json, "hasTemplate", cursor, TicketMetaColumns.HAS_TEMPLATE.columnName);
        CursorJson.putJson(json, "parameters", cursor, TicketMetaColumns.PARAMETERS.columnName);
        return GsonProvider.getGson().fromJson(json, Ticket.class);
    }

    /**
     * @return the ticket with this id, with its data once downloaded; null if unknown
     */
    public Ticket getTicket(String id) {
        // Matches on the id alone, not on the backend; if several rows match, the first row the
        // cursor returns is used.
        List<Ticket> tickets = query(TICKET_ID + " = ?", id);
        return tickets.isEmpty() ? null : tickets.get(0);
    }

    public List<Ticket> getTickets() {
        return query(BACKEND_KEY + " = ?", backendId);
    }

    /**
     * @return the tickets that have not expired at server time
     */
    public List<Ticket> getValidTickets() {
        return select(false);
    }

    public List<Ticket> getExpiredTickets() {
        return select(true);
    }

    /**
     * Counts only rows that have META, the same rows query would return.
     */
    public boolean hasTickets() {
        return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "ticket",
                BACKEND_KEY + " = ? AND " + META + " IS NOT NULL", new String[]{backendId}) > 0;
    }

    /**
     * Stores the tickets of a purchase, each replacing a stored row of the same id.
     */
    public void replaceList(List<Ticket> tickets) {
        // All rows are written in one transaction, so either the whole list is stored or none of
        // it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Gson gson = GsonProvider.getGson();
        db.beginTransaction();
        try {
            for (Ticket ticket : tickets) {
                ContentValues values = new ContentValues();
                values.put(TICKET_ID, ticket.getId());
                values.put(TicketColumns.PURCHASE_ID.columnName, ticket.getPurchaseId());
                values.put(BACKEND_KEY, backendId);
                values.put(META, gson.toJson(ticket));
                // With CONFLICT_REPLACE, SQLite deletes a conflicting row and inserts this one, so
                // columns not put here (TEMPLATE, signatures, certificate) take their defaults in
                // the new row.
                db.insertWithOnConflict("ticket", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this call endTransaction rolls back, so an exception from any insert
            // discards every row of the list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the downloaded data of the ticket; null if the ticket or its template is missing
     */
    public TicketData getTicketData(String ticketId, String backendId) {
        // Filters on the backendId argument, not on the store's own backend.
        Cursor cursor = dbHelper.getReadableDatabase().query("ticket", null,
                TICKET_ID + " = ? AND " + BACKEND_KEY + " = ?", new String[]{ticketId, backendId},
                null, null, null);
        try {
            // Returns null both when no row matches and when the row has no template.
            return cursor.moveToFirst() ? dataFromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Loads all the backend's tickets, then removes in place those whose expiry differs from the
     * one asked for: with expired = true, a ticket whose isExpired(now) is false is dropped.
     * Expiry is judged by ServerClock's time, not the device clock.
     */
    private List<Ticket> select(boolean expired) {
        long now = ServerClock.getCurrentTimeMillis(context);
        List<Ticket> tickets = getTickets();
        for (Iterator<Ticket> it = tickets.iterator(); it.hasNext(); ) {
            if (it.next().isExpired(now) != expired) {
                it.remove();
            }
        }
        return tickets;
    }

    private List<Ticket> query(String selection, String arg) {
        List<Ticket> tickets = new ArrayList<>();
        Gson gson = GsonProvider.getGson();
        Cursor cursor = dbHelper.getReadableDatabase().query("ticket", null,
                selection + " AND " + META + " IS NOT NULL", new String[]{arg}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // The Ticket comes only from META's JSON; getColumnIndexOrThrow throws if the row
                // has no META column.
                Ticket ticket = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(META)), Ticket.class);
                // The data is null when the ticket has no template yet.
                ticket.setData(dataFromCursor(cursor));
                tickets.add(ticket);
            }
        } finally {
            cursor.close();
        }
        return tickets;
    }

    /**
     * Builds TicketData from the template JSON plus the meta signature, template signature and
     * certificate, passed in that order.
     */
    private static TicketData dataFromCursor(Cursor cursor) {
        String template = cursor.getString(cursor.getColumnIndexOrThrow(TicketColumns.TEMPLATE.columnName));
        // A NULL TEMPLATE means nothing has been downloaded; the signature columns are then not
        // read at all.
        if (template == null) {
            return null;
        }
        return new TicketData(GsonProvider.getGson().fromJson(template, TicketTemplate.class),
                cursor.getString(cursor.getColumnIndexOrThrow(TicketColumns.META_SIGNATURE.columnName)),
                cursor.getString(cursor.getColumnIndexOrThrow(TicketColumns.TEMPLATE_SIGNATURE.columnName)),
                cursor.getString(cursor.getColumnIndexOrThrow(TicketColumns.CERTIFICATE.columnName)));
    }
}
