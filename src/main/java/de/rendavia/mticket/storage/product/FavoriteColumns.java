/*
 * Names the favorite table's columns, which FavoriteStore uses to read and write favourite rows.
 */
package de.rendavia.mticket.storage.product;

import java.util.Locale;

/**
 * Columns of table favorite; each column's name is the constant's name in lower case.
 */
public enum FavoriteColumns {
    FAVORITE_ID,
    BACKEND_KEY,
    FAVORITE_ORDER,
    FAVORITE_NAME,
    FAVORITE_PRODUCT_ID,
    FAVORITE_FIELD_VALUES,
    FAVORITE_FIELD_SUMMARY,
    PRODUCT_REF,
    PRODUCT_PATH;

    /**
     * Locale.US keeps the lower-casing independent of the device's locale.
     */
    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
