/*
 * Sends the active backend's queued log rows whose retry date has come. run() reads every due row
 * of table log_messages in ID order into one JSON array. It then narrows the ID bound to the last
 * row read and posts the array. On success it deletes exactly those rows; on failure it bumps
 * their error count and moves their retry date 15 minutes on. It is started through JobService, so
 * only one upload runs at a time.
 */
package de.rendavia.mticket.services.log;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.services.JobService;
import de.rendavia.mticket.storage.LogMessageColumns;
import de.rendavia.mticket.storage.LogReporter;
import de.rendavia.mticket.task.SyncJob;

/**
 * Uploads the active backend's queued log rows (table log_messages) that are due; uploaded rows
 * are deleted, rows of a failed upload count the error and wait for their retry date.
 */
public class LogService extends JobService {

    private static final String TAG = LogService.class.getSimpleName();
    /**
     * 15 min × 60 s × 1000 ms = 900,000 ms added to the time of the failed run.
     */
    private static final long RETRY_DELAY_MILLIS = 15 * 60 * 1000L;

    public LogService() {
        super(TAG);
    }

    public static void start(Context context) {
        start(context, LogService.class, null, null);
    }

    @Override
    protected void run(Intent intent, ResultReceiver receiver) {
        long now = System.currentTimeMillis();
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
        // One WHERE clause serves the select, the delete and the update, so all three touch the
        // same set of rows as long as the three arguments are equal.
        String due = LogMessageColumns.BACKEND_KEY + " = ? AND " + LogMessageColumns.RETRYDATE + " <= ? AND "
                + LogReporter.ID + " <= ?";
        JsonArray logs = new JsonArray();
        long lastId = 0;
        // Long.MAX_VALUE as the first ID bound lets the select take every due row. The bound is
        // narrowed before the delete or update.
        String[] args = {BackendManager.getActiveBackend().getBackendId(), String.valueOf(now), String.valueOf(Long.MAX_VALUE)};
        // Ordering by ID makes the last row read the one with the highest ID, which becomes the
        // bound.
        Cursor cursor = db.query("log_messages", null, due, args, null, null, LogReporter.ID);
        try {
            while (cursor.moveToNext()) {
                JsonObject log = new JsonObject();
                for (LogMessageColumns column : LogMessageColumns.values()) {
                    // Every column is sent as a string, whatever type SQLite stored.
                    log.addProperty(column.columnName, cursor.getString(cursor.getColumnIndexOrThrow(column.columnName)));
                }
                logs.add(log);
                lastId = cursor.getLong(cursor.getColumnIndexOrThrow(LogReporter.ID));
            }
        } finally {
            cursor.close();
        }
        // With nothing due, no request is made and no row changes.
        if (logs.size() == 0) {
            return;
        }
        // Rows queued during the upload stay for the next run.
        args[2] = String.valueOf(lastId);
        // The server gets one object whose "logs" member holds every row read.
        JsonObject body = new JsonObject();
        body.add("logs", logs);
        try {
            // A SyncJob.Failure skips the delete, so the rows stay queued.
            SyncJob.fetch(this, BackendManager.getActiveBackend().getLogUrl(), body);
            db.delete("log_messages", due, args);
        } catch (SyncJob.Failure failure) {
            // For example, a run at time T that fails sets RETRYDATE to T + 900,000 and adds 1 to
            // ERRORCOUNT on each uploaded row. The arguments fill the SET placeholder first and
            // then the three of the WHERE clause.
            db.execSQL("UPDATE log_messages SET " + LogMessageColumns.ERRORCOUNT + " = " + LogMessageColumns.ERRORCOUNT
                    + " + 1, " + LogMessageColumns.RETRYDATE + " = ? WHERE " + due,
                    new Object[]{now + RETRY_DELAY_MILLIS, args[0], args[1], args[2]});
        }
    }
}
