/*
 * Names the columns of the semester table; toString gives each constant's lower-case name for SQL
 * text.
 */
package de.rendavia.mticket.storage.common;

import java.util.Locale;

/**
 * Columns of table semester; each column's name is the constant's name in lower case.
 */
public enum SemesterColumns {
    SEMESTER_TYPE,
    NAME,
    BEGIN,
    END;

    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
