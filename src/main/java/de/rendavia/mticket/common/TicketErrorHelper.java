/*
 * create builds the TicketError. store turns it into JSON with the shared Gson, puts that as the
 * details of a warning LogEntry named "TicketError", and hands the entry to a new LogReporter on
 * the shared database helper.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.error.TicketError;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.model.log.LogLevel;
import de.rendavia.mticket.storage.LogReporter;
import de.rendavia.mticket.util.GsonProvider;

/**
 * Records failures to show a ticket in the log queue that the log service sends to the server.
 */
public final class TicketErrorHelper {

    private TicketErrorHelper() {
    }

    public static TicketError create(String ticketId, String message) {
        return new TicketError(ticketId, message);
    }

    public static void store(Context context, TicketError error) {
        LogEntry entry = new LogEntry(LogLevel.LEVEL_WARNING, "TicketError");
        entry.setDetails(GsonProvider.getGson().toJson(error));
        new LogReporter(context, DatabaseHelper.getInstance(context)).report(entry);
    }
}
