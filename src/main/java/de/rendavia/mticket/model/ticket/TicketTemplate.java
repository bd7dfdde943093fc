/*
 * Read-only template of one ticket. It is keyed by the same purchase id and backend key as Ticket
 * and holds the content that describes its layout.
 */
package de.rendavia.mticket.model.ticket;

/**
 * Layout of a ticket: {"purchaseId", "backendKey", "content"}.
 */
public class TicketTemplate {

    private String purchaseId;
    private String backendKey;
    private TicketContent content;

    public TicketContent getContent() {
        return content;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getBackendKey() {
        return backendKey;
    }
}
