/*
 * Extends TmsTicket with a getter for the ticket's TMS identifier string.
 */
package de.rendavia.mticket;

public abstract interface TmsIdentifiedTicket extends TmsTicket {
    public abstract String getTMSIdentifier();
}
