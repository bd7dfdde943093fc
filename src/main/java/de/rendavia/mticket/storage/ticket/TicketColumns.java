/*
 * Names the ticket table's columns, which TicketStore reads and writes and TicketCleanupTask uses.
 */
package de.rendavia.mticket.storage.ticket;

import java.util.Locale;

/**
 * Columns of table ticket; each column's name is the constant's name in lower case.
 */
public enum TicketColumns {
    TICKET_ID,
    PURCHASE_ID,
    BACKEND_KEY,
    META,
    META_SIGNATURE,
    TEMPLATE,
    TEMPLATE_SIGNATURE,
    CERTIFICATE,
    AZTEC_CONTENT;

    /**
     * Lower-cased with Locale.US, independent of the device locale.
     */
    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
