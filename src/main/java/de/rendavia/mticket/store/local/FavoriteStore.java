/*
 * Loads and saves Favorite rows of table favorite, keyed by the row id that SQLite assigns on
 * insert. load copies every column back onto a new Favorite. save writes the same columns and uses
 * the id to choose between insert and update. Saving sends no broadcast: callers call
 * notifyChanged afterwards, so listeners registered for ACTION_CHANGED reload.
 */
package de.rendavia.mticket.store.local;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.storage.product.FavoriteIdColumn;

import static de.rendavia.mticket.storage.product.FavoriteColumns.BACKEND_KEY;
import static de.rendavia.mticket.storage.product.FavoriteColumns.FAVORITE_FIELD_SUMMARY;
import static de.rendavia.mticket.storage.product.FavoriteColumns.FAVORITE_FIELD_VALUES;
import static de.rendavia.mticket.storage.product.FavoriteColumns.FAVORITE_NAME;
import static de.rendavia.mticket.storage.product.FavoriteColumns.FAVORITE_PRODUCT_ID;
import static de.rendavia.mticket.storage.product.FavoriteColumns.PRODUCT_PATH;
import static de.rendavia.mticket.storage.product.FavoriteColumns.PRODUCT_REF;

/**
 * Saved product configurations (table favorite): the field values' JSON, the cart product's JSON
 * (as the field summary) and, for an external product, the relation's reference and path.
 */
public class FavoriteStore {

    /**
     * Local broadcast sent when favourites were saved.
     */
    public static final String ACTION_CHANGED = "de.rendavia.mticket.FAVORITES_CHANGED";

    private final DatabaseHelper dbHelper;

    /**
     * The context is not kept; only the helper is used.
     */
    public FavoriteStore(Context context, DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * @return the favourite with this id; null if unknown
     */
    public Favorite load(long id) {
        Cursor cursor = dbHelper.getReadableDatabase().query("favorite", null, FavoriteIdColumn.ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Favorite favorite = new Favorite();
            // Set from the argument, the same value the row was matched on.
            favorite.setId(id);
            favorite.setBackendId(cursor.getString(cursor.getColumnIndexOrThrow(BACKEND_KEY.columnName)));
            favorite.setName(cursor.getString(cursor.getColumnIndexOrThrow(FAVORITE_NAME.columnName)));
            favorite.setProductId(cursor.getLong(cursor.getColumnIndexOrThrow(FAVORITE_PRODUCT_ID.columnName)));
            // Both JSON columns are passed on as the stored text and are not parsed here.
            favorite.setFieldValuesJson(cursor.getString(cursor.getColumnIndexOrThrow(FAVORITE_FIELD_VALUES.columnName)));
            favorite.setCartProductJson(cursor.getString(cursor.getColumnIndexOrThrow(FAVORITE_FIELD_SUMMARY.columnName)));
            favorite.setRelationRef(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_REF.columnName)));
            favorite.setRelationPath(cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_PATH.columnName)));
            return favorite;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a new favourite (id 0), which then gets its id, or updates the one with its id. The
     * favourite's product must be stored.
     */
    public void save(Favorite favorite) {
        // Every column except the id is always put, so an update overwrites all of them and writes
        // NULL wherever a getter returns null.
        ContentValues values = new ContentValues();
        values.put(BACKEND_KEY.columnName, favorite.getBackendId());
        values.put(FAVORITE_NAME.columnName, favorite.getName());
        values.put(FAVORITE_PRODUCT_ID.columnName, favorite.getProductId());
        values.put(FAVORITE_FIELD_VALUES.columnName, favorite.getFieldValuesJson());
        values.put(FAVORITE_FIELD_SUMMARY.columnName, favorite.getCartProductJson());
        values.put(PRODUCT_REF.columnName, favorite.getRelationRef());
        values.put(PRODUCT_PATH.columnName, favorite.getRelationPath());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An id of 0 marks a favourite that was never stored; any other id is taken to name an
        // existing row.
        if (favorite.getId() == 0) {
            // insertOrThrow raises an SQLException instead of returning -1, so when no exception
            // occurs the id set here is a real row id.
            favorite.setId(db.insertOrThrow("favorite", null, values));
        } else {
            // If no row has this id, the update changes nothing and raises no error here, because
            // its count is ignored.
            db.update("favorite", values, FavoriteIdColumn.ID + " = ?", new String[]{String.valueOf(favorite.getId())});
        }
    }

    /**
     * @return whether the active backend has a favourite of this name
     */
    public boolean nameExists(String name) {
        // Scoped to the active backend, not to the backend stored with a favourite; names are
        // compared with SQL =.
        return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "favorite",
                FAVORITE_NAME.columnName + " = ? AND " + BACKEND_KEY.columnName + " = ?",
                new String[]{name, BackendManager.getActiveBackend().getBackendId()}) > 0;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process get it.
     */
    public static void notifyChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CHANGED));
    }
}
