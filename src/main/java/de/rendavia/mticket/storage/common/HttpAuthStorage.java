/*
 * Looks up stored HTTP credentials by host and realm. findEntries queries the table and copies
 * each row's username and password into a JSON object through CursorJson. The app's Gson then
 * turns that object into an HttpAuthEntry. Protocol and port take no part in the match.
 */
package de.rendavia.mticket.storage.common;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonObject;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.htaccess.HttpAuthEntry;
import de.rendavia.mticket.util.GsonProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored HTTP authentication for web pages (table htaccess_storage).
 */
public class HttpAuthStorage {

    /**
     * Primary key column of table htaccess_storage.
     */
    public static final String ID = "_id";

    private final DatabaseHelper dbHelper;

    public HttpAuthStorage(Context context, DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * @return the entries stored for this host and realm, oldest first
     */
    public List<HttpAuthEntry> findEntries(String host, String realm) {
        List<HttpAuthEntry> entries = new ArrayList<>();
        // Passing null as the column list selects every column. Host and realm are bound as
        // selection arguments, which Android does not accept as null.
        Cursor cursor = dbHelper.getReadableDatabase().query("htaccess_storage", null,
                HtaccessColumns.HOST.columnName + " = ? AND " + HtaccessColumns.REALM.columnName + " = ?",
                new String[]{host, realm}, null, null, ID);
        try {
            while (cursor.moveToNext()) {
                JsonObject json = new JsonObject();
                // A NULL username or password is left out of the JSON, so that field of the entry
                // stays unset rather than becoming an empty string.
                CursorJson.putString(json, "username", cursor, HtaccessColumns.USERNAME.columnName);
                CursorJson.putString(json, "password", cursor, HtaccessColumns.PASSWORD.columnName);
                entries.add(GsonProvider.getGson().fromJson(json, HttpAuthEntry.class));
            }
        } finally {
            cursor.close();
        }
        // No match gives an empty list, never null.
        return entries;
    }
}
