/*
 * Immutable pair of ticket id and message, both final and set only by the constructor, which
 * accepts null for either.
 */
package de.rendavia.mticket.model.error;

/**
 * A failure to show a ticket, kept to be reported to the server.
 */
public class TicketError {

    private final String ticketId;
    private final String message;

    public TicketError(String ticketId, String message) {
        this.ticketId = ticketId;
        this.message = message;
    }
}
