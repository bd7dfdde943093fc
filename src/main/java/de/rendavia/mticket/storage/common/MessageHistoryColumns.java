/*
 * MessageHistoryStore writes these columns, and MessageStore joins them to messages by ID;
 * toString returns the lower-case name for SQL.
 */
package de.rendavia.mticket.storage.common;

import java.util.Locale;

/**
 * Columns of table message_history; each column's name is the constant's name in lower case.
 */
public enum MessageHistoryColumns {
    ID,
    LAST_SHOWN_DATE,
    LAST_SHOWN_SESSION_ID,
    LAST_CANCEL_DATE,
    LAST_CANCEL_SESSION_ID,
    NEVER_SHOW_AGAIN;

    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
