/*
 * Turns a stored product row back into a BaseProduct: getProduct runs the query, joining the
 * category of the product's first relation, and fromCursor rebuilds the product JSON that Gson
 * then maps. The static helpers build a store over DatabaseHelper's shared instance for callers
 * that have none. The BLOCKS object is flattened back into the top-level members the sync took it
 * from.
 */
package de.rendavia.mticket.storage.product;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.storage.common.CursorJson;
import de.rendavia.mticket.util.GsonProvider;

import java.util.Map;

/**
 * Reads the products that the manifest sync stored (table product, with the category of their
 * first relation). BLOCKS holds the product's form as a JSON object: its field "blocks",
 * "validitySlider", "partialInput" and "type".
 */
public class ProductStore {

    private final DatabaseHelper dbHelper;

    public ProductStore(Context context, DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Creates a new store over DatabaseHelper.getInstance for each call.
     */
    public static BaseProduct loadProduct(Context context, long productId) {
        return new ProductStore(context, DatabaseHelper.getInstance(context)).getProduct(productId);
    }

    public static BaseProduct getProduct(Context context, long productId) {
        return loadProduct(context, productId);
    }

    /**
     * @return the product with this id; null if unknown
     */
    public BaseProduct getProduct(long productId) {
        // The subquery picks the relation with the smallest category_product_relation_id; a
        // product with no relation gets a NULL category_id.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT p.*, (SELECT category FROM"
                + " category_product_relation WHERE product = p.product_id ORDER BY category_product_relation_id"
                + " LIMIT 1) AS category_id FROM product p WHERE p.product_id = ?",
                new String[]{String.valueOf(productId)});
        try {
            // Only the first row is read, and the cursor is closed even when mapping throws.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads a product row; a column "category_id" gives the product's category.
     */
    public static BaseProduct fromCursor(Cursor cursor) {
        JsonObject json = new JsonObject();
        CursorJson.putLong(json, "id", cursor, "product_id");
        CursorJson.putString(json, "name", cursor, ProductColumns.TICKET_NAME.columnName);
        CursorJson.putString(json, "description", cursor, ProductColumns.TICKET_DESCRIPTION.columnName);
        JsonObject form = new JsonObject();
        // Parsed under the key "form" of a scratch object; the check below copies its members only
        // if that key was added.
        CursorJson.putJson(form, "form", cursor, ProductColumns.BLOCKS.columnName);
        if (form.has("form")) {
            // Flattens the form: a BLOCKS value {"blocks":[…],"type":"x"} yields top-level
            // "blocks" and "type" beside "name".
            for (Map.Entry<String, JsonElement> member : form.getAsJsonObject("form").entrySet()) {
                json.add(member.getKey(), member.getValue());
            }
        }
        CursorJson.putString(json, "instantlyValidityHint", cursor, ProductColumns.INSTANTLY_VALIDITY_HINT.columnName);
        CursorJson.putString(json, "divergentPriceHint", cursor, ProductColumns.DIVERGENT_PRICE_HINT.columnName);
        CursorJson.putBoolean(json, "unsaleable", cursor, ProductColumns.IS_UNSALEABLE.columnName);
        CursorJson.putBoolean(json, "purchasableViaTimetable", cursor, ProductColumns.PURCHASABLE_VIA_TIMETABLE.columnName);
        CursorJson.putBoolean(json, "storableAsFavorite", cursor, ProductColumns.STORABLE_AS_FAVORITE.columnName);
        JsonObject category = new JsonObject();
        CursorJson.putLong(category, "id", cursor, "category_id");
        // The category is attached only if an id was put, so a product without a relation gets no
        // "category" member.
        if (category.size() > 0) {
            json.add("category", category);
        }
        // Gson maps the assembled members onto BaseProduct using GsonProvider's shared
        // configuration.
        return GsonProvider.getGson().fromJson(json, BaseProduct.class);
    }
}
