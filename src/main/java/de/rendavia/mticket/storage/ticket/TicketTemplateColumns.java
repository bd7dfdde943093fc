/*
 * Names the ticket_template columns that TicketTemplateStore reads.
 */
package de.rendavia.mticket.storage.ticket;

import java.util.Locale;

/**
 * Columns of the legacy table ticket_template; each column's name is the constant's name in lower case.
 */
public enum TicketTemplateColumns {
    TICKET_TEMPLATE_ID,
    PURCHASE_ID,
    BACKEND_KEY,
    HEADER,
    IMAGES,
    STYLES,
    PAGES,
    TICKET;

    /**
     * Lower-cased under Locale.US, so the name never depends on the device locale.
     */
    public final String columnName = name().toLowerCase(Locale.US);

    @Override
    public String toString() {
        return columnName;
    }
}
