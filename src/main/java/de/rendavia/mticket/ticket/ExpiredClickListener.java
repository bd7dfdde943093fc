/*
 * Inherits onClick unchanged, so OK dismisses the dialog and finishes the activity.
 */
package de.rendavia.mticket.ticket;

/**
 * OK of the "ticket expired" dialog: closes the ticket screen as well.
 */
final class ExpiredClickListener extends SignatureInvalidClickListener {

    ExpiredClickListener(RenteroTicketActivity activity) {
        super(activity);
    }
}
