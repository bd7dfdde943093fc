/*
 * MessageStore builds its SQL from these constants through toString and reads cells by columnName.
 */
package de.rendavia.mticket.storage.common;

import java.util.Locale;

/**
 * Columns of table message ("from" and "to" are SQL keywords and are quoted where used); each column's name is the constant's name in lower case.
 */
public enum MessageColumns {
    ID,
    FROM,
    TO,
    TYPE,
    INTERVAL,
    TITLE,
    CONTENT,
    ACTIONS;

    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
