/*
 * Turns a LogEntry into one row of the log queue table and inserts it at once, without a
 * transaction or batching. Each row is stamped with the active backend's id and the server clock's
 * current time. The time is written as wall-clock text in the backend's time zone.
 */
package de.rendavia.mticket.storage;

import android.content.ContentValues;
import android.content.Context;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.log.LogEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Queues log entries for the server (table log_messages); the log service uploads the rows.
 */
public class LogReporter {

    /**
     * Primary key column of table log_messages.
     */
    public static final String ID = "_id";

    private final Context context;
    private final DatabaseHelper dbHelper;

    public LogReporter(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * Queues the entry for the active backend: its level as the message code, its title as the
     * message, its details as the parameters, dated at server time in the server's format.
     */
    public void report(LogEntry entry) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        // Locale.ENGLISH keeps digits ASCII whatever the device locale is.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The text is in the backend's zone, not the device's: an instant of 12:00 UTC is stored
        // as 13:00:00 for a backend one hour ahead.
        format.setTimeZone(Backend.getBackendTimeZone());
        ContentValues values = new ContentValues();
        values.put(LogMessageColumns.BACKEND_KEY.columnName, BackendManager.getActiveBackend().getBackendId());
        // The level is stored as its enum constant name.
        values.put(LogMessageColumns.MESSAGE_CODE.columnName, entry.getLevel().name());
        values.put(LogMessageColumns.MESSAGE.columnName, entry.getTitle());
        values.put(LogMessageColumns.DATE.columnName,
                format.format(new Date(ServerClock.getCurrentTimeMillis(context))));
        values.put(LogMessageColumns.PARAMS.columnName, entry.getDetails());
        // Error count and retry date both start at 0 for every new row.
        values.put(LogMessageColumns.ERRORCOUNT.columnName, 0);
        values.put(LogMessageColumns.RETRYDATE.columnName, 0);
        dbHelper.getWritableDatabase().insert("log_messages", null, values);
    }
}
