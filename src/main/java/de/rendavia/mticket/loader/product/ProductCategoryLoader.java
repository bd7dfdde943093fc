/*
 * Queries the local category table and turns each row into a ProductCategory by building a small
 * JSON object and parsing it with the app Gson. A correlated subquery counts each category's
 * products, optionally only those passing ProductListLoader.LISTED, and the optional parent filter
 * and fixed sort order are spliced into the SQL. The cursor is always closed before the list is
 * returned.
 */
package de.rendavia.mticket.loader.product;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonObject;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.storage.common.CursorJson;
import de.rendavia.mticket.util.GsonProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the product categories (table category) with the number of their products.
 */
public class ProductCategoryLoader {

    private final DatabaseHelper dbHelper;

    public ProductCategoryLoader(Context context, DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * @param rootId      the parent of the categories, or -98 for all categories
     * @param listedOnly  whether only the products shown in the product list are counted
     * @return the categories in their sort order
     */
    public List<ProductCategory> loadCategories(int rootId, boolean listedOnly) {
        // The count is computed per category row by the inner SELECT, so a category with no
        // products still appears with product_count 0 instead of being dropped as an inner join
        // would.
        String sql = "SELECT c.category_id, (SELECT COUNT(*) FROM category_product_relation r"
                + " JOIN product p ON p.product_id = r.product WHERE r.category = c.category_id"
                + (listedOnly ? " AND " + ProductListLoader.LISTED : "") + ") AS product_count FROM category c";
        String[] args = null;
        // -98 is the sentinel for no parent filter; any other value, including 0 or negative ids,
        // is bound as the parent id.
        if (rootId != -98) {
            sql += " WHERE c.category_parent = ?";
            args = new String[]{String.valueOf(rootId)};
        }
        // ORDER BY is appended last so it follows the optional WHERE clause and the SQL stays
        // valid in both branches.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql + " ORDER BY c.category_sort", args);
        List<ProductCategory> categories = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                JsonObject json = new JsonObject();
                // Only id and productCount are put in the JSON, so every other ProductCategory
                // field keeps whatever Gson gives an absent member.
                CursorJson.putLong(json, "id", cursor, "category_id");
                CursorJson.putLong(json, "productCount", cursor, "product_count");
                categories.add(GsonProvider.getGson().fromJson(json, ProductCategory.class));
            }
        } finally {
            // Closing in finally releases the cursor even when Gson throws while parsing a row.
            cursor.close();
        }
        return categories;
    }
}
