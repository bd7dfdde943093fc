/*
 * Queries the product table for a row whose matching-name column equals the host product's
 * identifier, then loads that product through ProductStore. It then walks the product's fields
 * and, for each choice field, picks the first of its choices whose key is among the host's tariff
 * zones. resolve must run before getProduct and getSelection, which return null until then.
 */
package de.rendavia.mticket;

import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.storage.product.ProductStore;
import de.rendavia.mticket.storage.product.ProductColumns;

import java.util.List;

/**
 * Finds the catalogue product whose matching name is a host app's product identifier, and the
 * choices of its fields that the host app's tariff zones select.
 */
public class LibraryProductResolver {

    private final RenteroActivity activity;
    private final RenteroLibraryProduct libraryProduct;
    private BaseProduct product;
    private JsonObject selection;

    public LibraryProductResolver(RenteroActivity activity, RenteroLibraryProduct libraryProduct) {
        this.activity = activity;
        this.libraryProduct = libraryProduct;
    }

    /**
     * @return false when no stored product matches the identifier
     */
    public boolean resolve() {
        // Only the first matching row is used; if several rows match, the database's order decides
        // which.
        Cursor cursor = DatabaseHelper.getInstance(activity).getReadableDatabase().query("product",
                new String[]{"product_id"}, ProductColumns.TICKET_MATCHING_NAME + " = ?",
                new String[]{libraryProduct.getProductIdentifier()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                product = ProductStore.loadProduct(activity, cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        // This case is also reached when a row exists but ProductStore returns no product.
        if (product == null) {
            return false;
        }
        selection = new JsonObject();
        List<String> zones = libraryProduct.getTariffZoneIdentifiers();
        for (FieldDefinition field : product.getFields()) {
            JsonObject params = field.getParams();
            // Without tariff zones every field is skipped, so resolve returns true with an empty
            // selection.
            if (zones != null && "choice".equals(field.getType()) && params != null && params.has("choices")) {
                // Choices are tried in their stored order, and each field gets at most one key;
                // e.g. zones ["101","100"] with choice keys "100","101" give the field "100".
                for (JsonElement choice : params.getAsJsonArray("choices")) {
                    String key = choice.getAsJsonObject().get("key").getAsString();
                    if (zones.contains(key)) {
                        selection.addProperty(field.getName(), key);
                        break;
                    }
                }
            }
        }
        return true;
    }

    public BaseProduct getProduct() {
        return product;
    }

    /**
     * @return the field values chosen for the host app's data (field name → choice key)
     */
    public JsonObject getSelection() {
        return selection;
    }
}
