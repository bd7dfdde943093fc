/*
 * HttpAuthStorage filters on host and realm and reads username and password; toString returns the
 * lower-case name for SQL text.
 */
package de.rendavia.mticket.storage.common;

import java.util.Locale;

/**
 * Columns of table htaccess_storage; each column's name is the constant's name in lower case.
 */
public enum HtaccessColumns {
    PROTOCOL,
    PORT,
    HOST,
    REALM,
    USERNAME,
    PASSWORD;

    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
