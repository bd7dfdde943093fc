/*
 * Counts up from the ticket's valid-from time; unlike the countdown it does not start on attach,
 * and update never stops it.
 */
package de.rendavia.mticket.view.components;

import android.content.Context;

import de.rendavia.mticket.model.ticket.CountupSecurityComponent;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketTemplate;

/**
 * The time since the shown ticket became valid, ticking from {@link #start()} until detached.
 */
public class TicketProgressClockView extends ClockTextView {

    private final long validFrom;

    public TicketProgressClockView(Context context, CountupSecurityComponent component, TicketTemplate template,
                                   Ticket ticket) {
        super(context, component);
        validFrom = ticket.getValidFrom();
    }

    public void start() {
        // Posting instead of calling run defers the first tick to the view's message queue, after
        // the current work.
        post(this);
    }

    @Override
    final boolean update(long now) {
        // Before validFrom the difference is negative and show displays 0:00:00.
        show(now - validFrom);
        return true;
    }
}
