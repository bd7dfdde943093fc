/*
 * Buffers LogEvents in memory and writes them to the invocation table in batches. insert only
 * appends to the list, and flush writes every buffered event in one transaction. Both methods
 * synchronize on the queue, so an insert made during a flush waits until the flush ends.
 */
package de.rendavia.mticket.storage.event;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.rendavia.mticket.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects events and writes them to table invocation on flush.
 */
public class EventQueue {

    private final DatabaseHelper dbHelper;
    private final List<LogEvent> events = new ArrayList<>();

    public EventQueue(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public synchronized void insert(LogEvent event) {
        events.add(event);
    }

    /**
     * Writes the collected events in one transaction and empties the queue.
     */
    public synchronized void flush() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (LogEvent event : events) {
                ContentValues values = new ContentValues();
                values.put("time", event.time);
                values.put("type", event.level);
                values.put("method", event.name);
                // Absent parts are stored as NULL. Args and result are stored as their toString
                // text, and an exception as its full stack trace.
                values.put("args", event.args != null ? event.args.toString() : null);
                values.put("result", event.result != null ? event.result.toString() : null);
                values.put("exception", event.throwable != null ? Log.getStackTraceString(event.throwable) : null);
                db.insert("invocation", null, values);
            }
            db.setTransactionSuccessful();
            // The list is cleared only after success is marked, so if building or inserting a row
            // throws, the events stay queued and the next flush writes them again.
            events.clear();
        } finally {
            db.endTransaction();
        }
    }
}
