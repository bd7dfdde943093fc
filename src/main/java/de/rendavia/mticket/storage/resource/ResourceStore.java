/*
 * Opens a backend's stored resource file by its identifier. The resource row gives the file's
 * hash, and that hash is the file's name inside the "resources" folder of the app's files
 * directory.
 */
package de.rendavia.mticket.storage.resource;

import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The backend's resource files: table resource lists them (backend, identifier, hash, …), each
 * file is kept under its hash in the app's folder "resources".
 */
public class ResourceStore {

    private final Context context;
    private final DatabaseHelper dbHelper;
    private final String backendId;

    public ResourceStore(Context context, DatabaseHelper dbHelper, String backendId) {
        this.context = context;
        this.dbHelper = dbHelper;
        this.backendId = backendId;
    }

    /**
     * @return the stored file of the resource with this identifier; null if it is not stored
     */
    public InputStream openStream(String key) {
        // Looks up only this store's backend, so the same identifier under another backend is
        // never returned.
        Cursor cursor = dbHelper.getReadableDatabase().query("resource", new String[]{"hash"},
                "backend = ? AND identifier = ?", new String[]{backendId, key}, null, null, null);
        try {
            // A missing row and a NULL hash both mean the file is not stored.
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            // The caller owns the returned stream and must close it; the cursor is closed here in
            // every case.
            return new FileInputStream(new File(new File(context.getFilesDir(), "resources"), cursor.getString(0)));
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            cursor.close();
        }
    }
}
