/*
 * Exposes the favorite key column's name, taken from FavoriteColumns so the two always agree.
 */
package de.rendavia.mticket.storage.product;

/**
 * Primary key column of table favorite.
 */
public final class FavoriteIdColumn {

    public static final String ID = FavoriteColumns.FAVORITE_ID.columnName;

    private FavoriteIdColumn() {
    }
}
