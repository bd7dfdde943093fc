/*
 * Names the single column of the holidays table; toString gives the lower-case name for SQL text.
 */
package de.rendavia.mticket.storage.common;

import java.util.Locale;

/**
 * Columns of table holidays; each column's name is the constant's name in lower case.
 */
public enum HolidayColumns {
    HOLIDAYS;

    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
