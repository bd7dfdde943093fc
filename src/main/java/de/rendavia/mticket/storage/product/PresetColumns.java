/*
 * Names the product_presets columns that ManifestSyncTask fills from the presets download.
 */
package de.rendavia.mticket.storage.product;

import java.util.Locale;

/**
 * Columns of table product_presets; each column's name is the constant's name in lower case.
 */
public enum PresetColumns {
    IDENTIFIER,
    CART_PRODUCT;

    /**
     * The lower-case name does not depend on the locale.
     */
    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
