/*
 * Loads the messages for one display type, each merged into a single JSON object that Gson reads
 * as a DashboardItem. loadItems joins every message with its history row and filters by type and
 * by the server clock. It copies the message columns and spreads the stored action object into the
 * top level. When a history row exists, it also nests the history values under the member record.
 */
package de.rendavia.mticket.storage.common;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.util.GsonProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static de.rendavia.mticket.storage.common.MessageColumns.ACTIONS;
import static de.rendavia.mticket.storage.common.MessageColumns.CONTENT;
import static de.rendavia.mticket.storage.common.MessageColumns.FROM;
import static de.rendavia.mticket.storage.common.MessageColumns.ID;
import static de.rendavia.mticket.storage.common.MessageColumns.INTERVAL;
import static de.rendavia.mticket.storage.common.MessageColumns.TITLE;
import static de.rendavia.mticket.storage.common.MessageColumns.TO;
import static de.rendavia.mticket.storage.common.MessageColumns.TYPE;
import static de.rendavia.mticket.storage.common.MessageHistoryColumns.LAST_CANCEL_DATE;
import static de.rendavia.mticket.storage.common.MessageHistoryColumns.LAST_CANCEL_SESSION_ID;
import static de.rendavia.mticket.storage.common.MessageHistoryColumns.LAST_SHOWN_DATE;
import static de.rendavia.mticket.storage.common.MessageHistoryColumns.LAST_SHOWN_SESSION_ID;
import static de.rendavia.mticket.storage.common.MessageHistoryColumns.NEVER_SHOW_AGAIN;

/**
 * The server's messages (table message), each with its record from message_history. "from" and
 * "to" bound a message's validity in epoch milliseconds (NULL: unbounded); ACTIONS holds a JSON
 * object with the members "buttonActions", "dialogActions" and "cancelAction".
 */
public class MessageStore {

    /**
     * Alias so the history id can be named next to the statically imported message ID, which has
     * the same name.
     */
    private static final MessageHistoryColumns HISTORY_ID = MessageHistoryColumns.ID;

    private final Context context;
    private final DatabaseHelper dbHelper;

    public MessageStore(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * @return the messages of this display type that are valid at server time, in stored order
     */
    public List<DashboardItem> loadItems(String displayType) {
        // Read once and bound twice, so the lower and the upper bound are tested against the same
        // instant.
        String now = String.valueOf(ServerClock.getCurrentTimeMillis(context));
        // h.id is renamed history_id because m.* already brings a column named id, and a lookup by
        // that name would be ambiguous. The LEFT JOIN keeps messages without a history row;
        // history_id is NULL exactly then, since the join matches only on equal non-NULL ids. Both
        // bounds are inclusive and NULL means open: a message with from NULL and to 1000 is shown
        // at now 900 but not at 1001.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT m.*, h." + LAST_SHOWN_DATE
                + ", h." + LAST_SHOWN_SESSION_ID + ", h." + LAST_CANCEL_DATE + ", h." + LAST_CANCEL_SESSION_ID
                + ", h." + NEVER_SHOW_AGAIN + ", h." + HISTORY_ID + " AS history_id"
                + " FROM message m LEFT JOIN message_history h ON h." + HISTORY_ID + " = m." + ID
                + " WHERE m." + TYPE + " = ? AND (m.\"" + FROM + "\" IS NULL OR m.\"" + FROM + "\" <= ?)"
                + " AND (m.\"" + TO + "\" IS NULL OR m.\"" + TO + "\" >= ?)", new String[]{displayType, now, now});
        List<DashboardItem> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                JsonObject json = new JsonObject();
                CursorJson.putString(json, "id", cursor, ID.columnName);
                CursorJson.putString(json, "type", cursor, TYPE.columnName);
                CursorJson.putString(json, "interval", cursor, INTERVAL.columnName);
                CursorJson.putString(json, "title", cursor, TITLE.columnName);
                CursorJson.putString(json, "content", cursor, CONTENT.columnName);
                // getColumnIndexOrThrow fails if ACTIONS is ever missing from the result, unlike
                // CursorJson, which would just skip the column.
                int actions = cursor.getColumnIndexOrThrow(ACTIONS.columnName);
                if (!cursor.isNull(actions)) {
                    // The stored text must be a JSON object, or getAsJsonObject throws. Its
                    // members land at the top level next to id and title, and a member with a name
                    // that is already set, such as title, replaces that value.
                    for (Map.Entry<String, JsonElement> action
                            : JsonParser.parseString(cursor.getString(actions)).getAsJsonObject().entrySet()) {
                        json.add(action.getKey(), action.getValue());
                    }
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("history_id"))) {
                    JsonObject record = new JsonObject();
                    // The record takes its message id from the history row, which equals the
                    // message id through the join.
                    CursorJson.putString(record, "messageId", cursor, "history_id");
                    CursorJson.putLong(record, "shownDate", cursor, LAST_SHOWN_DATE.columnName);
                    CursorJson.putString(record, "shownSessionId", cursor, LAST_SHOWN_SESSION_ID.columnName);
                    CursorJson.putLong(record, "cancelDate", cursor, LAST_CANCEL_DATE.columnName);
                    CursorJson.putString(record, "cancelSessionId", cursor, LAST_CANCEL_SESSION_ID.columnName);
                    // Read as a flag; MessageHistoryStore only ever writes 1 to this column.
                    CursorJson.putBoolean(record, "neverShowAgain", cursor, NEVER_SHOW_AGAIN.columnName);
                    json.add("record", record);
                }
                items.add(GsonProvider.getGson().fromJson(json, DashboardItem.class));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
