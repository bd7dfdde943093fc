/*
 * LogReporter writes each value under a column's columnName, and toString returns the same text so
 * constants can be concatenated into SQL.
 */
package de.rendavia.mticket.storage;

import java.util.Locale;

/**
 * Columns of table log_messages; each column's name is the constant's name in lower case.
 */
public enum LogMessageColumns {
    BACKEND_KEY,
    MESSAGE_CODE,
    MESSAGE,
    DATE,
    PARAMS,
    ERRORCOUNT,
    RETRYDATE;

    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
