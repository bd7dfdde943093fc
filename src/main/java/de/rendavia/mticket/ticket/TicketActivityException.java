/*
 * Checked exception whose message names the ticket id, raised for a ticket that cannot be shown.
 */
package de.rendavia.mticket.ticket;

/**
 * The ticket to show is missing or not valid.
 */
public class TicketActivityException extends Exception {

    public TicketActivityException(String ticketId) {
        super("Ticket " + ticketId + " is missing or not valid");
    }
}
