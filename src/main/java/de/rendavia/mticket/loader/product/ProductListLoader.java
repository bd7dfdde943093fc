/*
 * Builds the grouped product list from the local database as an insertion-ordered map from a
 * header to its items. Three passes fill it in a fixed order: the active backend's personal top
 * sellers under the null key, then, with a layout block, products flagged as top sellers grouped
 * by their top-seller category name, then listed products grouped by category name. Each pass goes
 * through add, which appends to an existing group or opens a new one at the end, so the map's
 * iteration order is the order in which headers first appeared.
 */
package de.rendavia.mticket.loader.product;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.storage.common.CursorJson;
import de.rendavia.mticket.storage.product.ProductStore;
import de.rendavia.mticket.storage.product.PersonalTopSellerColumns;
import de.rendavia.mticket.util.GsonProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static de.rendavia.mticket.storage.product.ProductColumns.SORT_ORDER;
import static de.rendavia.mticket.storage.product.ProductColumns.TOP_SELLER;
import static de.rendavia.mticket.storage.product.ProductColumns.TOP_SELLER_CATEGORY_NAME;
import static de.rendavia.mticket.storage.product.ProductColumns.TOP_SELLER_SORT_ORDER;
import static de.rendavia.mticket.storage.product.ProductColumns.VISIBLE;
import static de.rendavia.mticket.storage.product.ProductColumns.VISIBLE_IN_PRODUCTLIST;

/**
 * Reads the product list: headers mapped to their rows (BaseProduct, BasePersonalTopSeller).
 */
public class ProductListLoader {

    /** Condition on a product row "p" that is shown in the product list. */
    static final String LISTED = "p." + VISIBLE + " = 1 AND p." + VISIBLE_IN_PRODUCTLIST + " = 1";

    private final DatabaseHelper dbHelper;

    public ProductListLoader(Context context, DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The list starts with the active backend's personal top sellers (under the key null: no
     * header); with a layout block (id other than -1) the top-seller products follow under their
     * top-seller category names. Then each category (all for -98) maps its name to its listed
     * products in their sort order; categories without listed products are left out.
     */
    public LinkedHashMap<String, List<Object>> loadProducts(int categoryId, int layoutBlockId) {
        // One readable database handle is shared by all three queries.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        LinkedHashMap<String, List<Object>> map = new LinkedHashMap<>();
        // Filters by the active backend's id at call time, so switching backends changes which
        // personal top sellers appear, ordered by their stored order column.
        Cursor cursor = db.query("personal_top_seller",
                new String[]{PersonalTopSellerColumns.PERSONAL_TOP_SELLER_PRODUCT_ID.columnName},
                PersonalTopSellerColumns.BACKEND_KEY + " = ?",
                new String[]{BackendManager.getActiveBackend().getBackendId()}, null, null,
                PersonalTopSellerColumns.PERSONAL_TOP_SELLER_ORDER.columnName);
        try {
            while (cursor.moveToNext()) {
                JsonObject json = new JsonObject();
                // Only the product id is set; the top-seller object gets nothing else from this
                // row.
                json.addProperty("productId", cursor.getLong(0));
                // LinkedHashMap accepts a null key, and since this pass runs first, the null group
                // is always the first entry whenever personal top sellers exist.
                add(map, null, GsonProvider.getGson().fromJson(json, BasePersonalTopSeller.class));
            }
        } finally {
            cursor.close();
        }
        // -1 means no layout block, which skips the whole top-seller section.
        if (layoutBlockId != -1) {
            addProducts(db, map, "SELECT p.*, p." + TOP_SELLER_CATEGORY_NAME + " AS header FROM product p WHERE p."
                    + TOP_SELLER + " = 1 ORDER BY p." + TOP_SELLER_SORT_ORDER, null);
        }
        // The inner joins mean a category contributes rows only for listed products it is related
        // to, which is why empty categories never become headers.
        String sql = "SELECT p.*, c.category_id, c.category_name AS header FROM category c"
                + " JOIN category_product_relation r ON r.category = c.category_id"
                + " JOIN product p ON p.product_id = r.product WHERE " + LISTED;
        String[] args = null;
        // -98 is the sentinel for all categories; otherwise only the given category is read.
        if (categoryId != -98) {
            sql += " AND c.category_id = ?";
            args = new String[]{String.valueOf(categoryId)};
        }
        // Sorting by category_sort first keeps each category's rows together, and rows within it
        // come in product sort order.
        addProducts(db, map, sql + " ORDER BY c.category_sort, p." + SORT_ORDER, args);
        return map;
    }

    private static void addProducts(SQLiteDatabase db, LinkedHashMap<String, List<Object>> map, String sql,
                                    String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            // Both queries alias their grouping column as header; a query without it throws
            // IllegalArgumentException here before any row is read.
            int header = cursor.getColumnIndexOrThrow("header");
            while (cursor.moveToNext()) {
                // A NULL header column reads as null, so such a product joins the personal top
                // sellers' null group. A top-seller category name equal to a category name merges
                // both into one list under the earlier header.
                add(map, cursor.getString(header), ProductStore.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Groups by header in first-seen order: rows with headers A, B, A give {A: [1, 3], B: [2]},
     * with A staying first even though its second item came last.
     */
    private static void add(LinkedHashMap<String, List<Object>> map, String header, Object item) {
        List<Object> items = map.get(header);
        if (items == null) {
            items = new ArrayList<>();
            map.put(header, items);
        }
        items.add(item);
    }
}
