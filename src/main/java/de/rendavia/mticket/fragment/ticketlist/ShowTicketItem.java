/*
 * A dialog entry that holds a fragment and a ticket; a click calls Analytics.track and then passes
 * that ticket to the fragment's openItem.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

import de.rendavia.mticket.common.DialogItem;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.analytics.Analytics;

final class ShowTicketItem extends DialogItem {
    final TicketTabFragment fragment;
    final Ticket ticket;

    ShowTicketItem(final TicketTabFragment fragment, final CharSequence text, final Ticket ticket) {
        super(text);
        this.fragment = fragment;
        this.ticket = ticket;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        // The dialog and index arguments are ignored; only the ticket given to the constructor
        // decides what opens.
        Analytics.track();
        fragment.openItem(ticket);
    }
}
