/*
 * Names the product table's columns, written by ManifestSyncTask from the product JSON and read
 * back by ProductStore.
 */
package de.rendavia.mticket.storage.product;

import java.util.Locale;

/**
 * Columns of table product; each column's name is the constant's name in lower case.
 */
public enum ProductColumns {
    TICKET_NAME,
    TICKET_MATCHING_NAME,
    TICKET_DESCRIPTION,
    TICKET_DESCRIPTION_DETAILED,
    VU_NAME,
    VU_ROLE,
    SORT_ORDER,
    VISIBLE,
    SALE_DATE_FROM,
    SALE_DATE_TO,
    ANONYMOUS,
    IS_UNSALEABLE,
    INSTANTLY_VALIDITY_HINT,
    DIVERGENT_PRICE_HINT,
    PURCHASABLE_VIA_TIMETABLE,
    VISIBLE_IN_PRODUCTLIST,
    PURCHASE_ONLY_WITH_PRODUCT_VOUCHER,
    STORABLE_AS_FAVORITE,
    NEEDS_AUTHENTICATION,
    SEMESTER_TYPE,
    TOP_SELLER,
    TOP_SELLER_SORT_ORDER,
    TOP_SELLER_CATEGORY_NAME,
    STARTING_PRICE,
    CURRENCY,
    BLOCKS;

    /**
     * Locale.US keeps the result locale-independent: TICKET_NAME always yields ticket_name.
     */
    public final String columnName = name().toLowerCase(Locale.US);

    /**
     * Lets a constant be concatenated into SQL, or turned into its column name with toString.
     */
    @Override
    public String toString() {
        return columnName;
    }
}
