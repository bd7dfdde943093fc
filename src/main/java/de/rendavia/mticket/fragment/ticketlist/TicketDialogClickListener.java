/*
 * Dialog entry for one ticket. On click it records a ticket selection in analytics and then opens
 * the ticket: the ticket activity if the ticket has a view, otherwise its options dialog if it has
 * options, otherwise nothing further. The which argument is not used.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.TicketOptionsDialog;
import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.common.DialogItem;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticket.TicketActivityException;

final class TicketDialogClickListener extends DialogItem
{
    final Ticket ticket;
    final TicketBaseFragment fragment;

    TicketDialogClickListener(CharSequence string, Ticket ticket, TicketBaseFragment fragment)
    {
        super(string);

        this.ticket = ticket;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Tracked before the branch, so a selection is counted even when nothing opens.
        Analytics.trackTicketSelected();

        // depending on ticket state
        if (ticket.hasTicketView()) {
            try {
                // A TicketActivityException is swallowed, so a failed launch leaves the click
                // without visible effect.
                RenteroTicketActivity.launch(fragment.getContext(), ticket.getTicketId());
            }
            catch (TicketActivityException e) {
                // ignore
            }
        }
        else if (ticket.hasOptions()) {
            TicketOptionsDialog.create(fragment.getContext(), ticket).show();
        }
    }
}
