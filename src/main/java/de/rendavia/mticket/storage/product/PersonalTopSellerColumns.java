/*
 * Names the personal_top_seller columns; ManifestSyncTask fills them per backend and
 * ManifestCleanupTask deletes by BACKEND_KEY.
 */
package de.rendavia.mticket.storage.product;

import java.util.Locale;

/**
 * Columns of table personal_top_seller; each column's name is the constant's name in lower case.
 */
public enum PersonalTopSellerColumns {
    BACKEND_KEY,
    CUSTOMER_CODE,
    PERSONAL_TOP_SELLER_ORDER,
    PERSONAL_TOP_SELLER_NAME,
    PERSONAL_TOP_SELLER_PRODUCT_ID,
    PERSONAL_TOP_SELLER_TICKET_DESCRIPTION,
    PERSONAL_TOP_SELLER_PARAMETERS,
    PERSONAL_TOP_SELLER_PARAMETERS_HASH,
    PERSONAL_TOP_SELLER_WEIGHT;

    /**
     * Lower-cased under Locale.US, so the name never changes with the device locale.
     */
    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
