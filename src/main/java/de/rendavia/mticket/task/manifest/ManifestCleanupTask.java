/*
 * Clears downloaded catalogue state: the active backend's personal top sellers, every product row
 * and the sync-time preference.
 */
package de.rendavia.mticket.task.manifest;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.storage.product.PersonalTopSellerColumns;

/**
 * Deletes the manifest data after a logout: the products (their category relations and emptied
 * categories go through the triggers) and the active backend's personal top sellers. The sync
 * marker is removed with the products, so the next manifest sync loads them again.
 */
public class ManifestCleanupTask {

    /**
     * Primary key column of table personal_top_seller.
     */
    public static final String ID = "_id";

    private final Context context;
    private final DatabaseHelper dbHelper;

    public ManifestCleanupTask(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * Reads the active backend at run time, so it follows a backend switch made after
     * construction.
     */
    public void run() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the active backend's top sellers are deleted; those of other backends remain.
        db.delete("personal_top_seller", PersonalTopSellerColumns.BACKEND_KEY.columnName + " = ?",
                new String[]{BackendManager.getActiveBackend().getBackendId()});
        // A null where clause deletes every product row, whatever its backend.
        db.delete("product", null, null);
        // PRODUCT_HASH is left in place; only the sync time is removed.
        Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }
}
