/*
 * Builds JSON from cursor columns one member at a time. Each put method resolves its column
 * through index, which folds a missing column and a NULL cell into -1, and adds the member only
 * for a real value. Callers then let Gson read the object as a model, so a left-out member leaves
 * that field unset.
 */
package de.rendavia.mticket.storage.common;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Copies columns of a cursor's row into a JSON object, which the app Gson then reads as a model.
 * NULL cells and columns the cursor does not have are left out.
 */
public final class CursorJson {

    private CursorJson() {
    }

    private static int index(Cursor cursor, String column) {
        // getColumnIndex returns -1 for an unknown column, so the index is checked first and
        // isNull is never called with -1.
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? index : -1;
    }

    public static void putString(JsonObject json, String member, Cursor cursor, String column) {
        int index = index(cursor, column);
        if (index >= 0) json.addProperty(member, cursor.getString(index));
    }

    public static void putLong(JsonObject json, String member, Cursor cursor, String column) {
        int index = index(cursor, column);
        if (index >= 0) json.addProperty(member, cursor.getLong(index));
    }

    /** An INTEGER column read as a flag: anything but 0 is true. */
    public static void putBoolean(JsonObject json, String member, Cursor cursor, String column) {
        int index = index(cursor, column);
        // Values such as 2 or -1 become true; only 0 gives false.
        if (index >= 0) json.addProperty(member, cursor.getLong(index) != 0);
    }

    /** A TEXT column that holds JSON. */
    public static void putJson(JsonObject json, String member, Cursor cursor, String column) {
        int index = index(cursor, column);
        // parseString throws JsonSyntaxException unless the cell holds valid JSON. The parsed
        // element, object or array, is added as is rather than as a string.
        if (index >= 0) json.add(member, JsonParser.parseString(cursor.getString(index)));
    }
}
