/*
 * Names the ticket_meta columns; TicketStore.fromCursor reads a subset of them to build a Ticket.
 */
package de.rendavia.mticket.storage.ticket;

import java.util.Locale;

/**
 * Columns of table ticket_meta; each column's name is the constant's name in lower case.
 */
public enum TicketMetaColumns {
    META_ID,
    PURCHASE_ID,
    BACKEND_KEY,
    TITLE,
    DESCRIPTION,
    ANONYMOUS,
    CUSTOMER_CODE,
    VU_NAME,
    VU_ROLE,
    VALIDITY_BEGIN,
    VALIDITY_END,
    DISPLAY_VALID_END,
    DISPLAY_TICKET_TEMPLATE_END,
    VALID_DATETIME_STRING,
    HAS_TEMPLATE,
    PURCHASE_DATETIME,
    DISTRIBUTION_METHOD,
    PARAMETERS,
    MASTER_TYPE,
    PRICE,
    VAT,
    CURRENCY,
    AZTEC_CONTENT;

    /**
     * Locale.US keeps the lower-cased name the same under every device locale.
     */
    public final String columnName = name().toLowerCase(Locale.US);

    /**
     * Lets a constant stand in for its column name inside strings.
     */
    @Override
    public String toString() {
        return columnName;
    }
}
