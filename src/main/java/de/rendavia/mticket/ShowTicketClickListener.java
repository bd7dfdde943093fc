/*
 * Dialog button handler that opens the stored ticket id through RenteroTicketActivity.launch; the
 * dialog argument and button index are ignored.
 */
package de.rendavia.mticket;

import android.content.DialogInterface;

import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticket.TicketActivityException;

final class ShowTicketClickListener
        implements DialogInterface.OnClickListener {
    final RenteroActivity activity;
    final String ticketId;

    ShowTicketClickListener(RenteroActivity paramRenteroActivity, String paramString) {
        activity = paramRenteroActivity;
        ticketId = paramString;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        try {
            RenteroTicketActivity.launch(activity, ticketId);
        } catch (TicketActivityException localTicketActivityException) {
            Logger.log(RenteroActivity.TAG, "Ticket " + ticketId + " not found.");
        }
    }
}
