/*
 * Upserts the display history of one message. save collects only the record's non-null values,
 * tries an update by message id, and inserts a new row when nothing was changed. Values that are
 * absent are never put, so a partial record cannot clear stored columns.
 */
package de.rendavia.mticket.storage.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.message.MessageRecord;

/**
 * Writes when messages were shown and cancelled (table message_history).
 */
public class MessageHistoryStore {

    private final DatabaseHelper dbHelper;

    public MessageHistoryStore(Context context, DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Stores the record's set values over the message's stored row: a record that carries only
     * the shown values (or only the cancel values) keeps the others, and never-show-again once
     * set stays set.
     */
    public void save(MessageRecord record) {
        ContentValues values = new ContentValues();
        if (record.getTimestamp() != null) {
            // Dates are stored as epoch milliseconds.
            values.put(MessageHistoryColumns.LAST_SHOWN_DATE.columnName, record.getTimestamp().getTime());
        }
        if (record.getShownSessionId() != null) {
            values.put(MessageHistoryColumns.LAST_SHOWN_SESSION_ID.columnName, record.getShownSessionId());
        }
        if (record.getCancelDate() != null) {
            values.put(MessageHistoryColumns.LAST_CANCEL_DATE.columnName, record.getCancelDate().getTime());
        }
        if (record.getCancelSessionId() != null) {
            values.put(MessageHistoryColumns.LAST_CANCEL_SESSION_ID.columnName, record.getCancelSessionId());
        }
        if (record.isNeverShowAgain()) {
            values.put(MessageHistoryColumns.NEVER_SHOW_AGAIN.columnName, 1);
        }
        String id = MessageHistoryColumns.ID.columnName;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // update returns the number of rows changed, and 0 means no row has this id yet. In that
        // case the id is added to the values and a row is inserted. For example, cancelling a
        // message that was never shown inserts its id and cancel values and leaves the shown
        // columns NULL.
        if (db.update("message_history", values, id + " = ?", new String[]{record.getMessageId()}) == 0) {
            values.put(id, record.getMessageId());
            db.insert("message_history", null, values);
        }
    }
}
