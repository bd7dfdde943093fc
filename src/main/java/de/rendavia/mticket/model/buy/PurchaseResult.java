/*
 * Gson model of a finished buy; a missing success member reads as false, so an absent flag looks
 * like failure.
 */
package de.rendavia.mticket.model.buy;

/**
 * Outcome of a completed buy: {"success", "ticketId"}.
 */
public class PurchaseResult {

    private boolean success;
    private String ticketId;

    public boolean isSuccess() {
        return success;
    }

    public String getTicketId() {
        return ticketId;
    }
}
