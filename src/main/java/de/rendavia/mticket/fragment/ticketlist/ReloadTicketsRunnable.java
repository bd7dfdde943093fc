/*
 * Wraps a call to the given fragment's loadTickets in a Runnable so it can run later.
 */
package de.rendavia.mticket.fragment.ticketlist;

final class ReloadTicketsRunnable implements Runnable {
    final TicketTabFragment fragment;

    ReloadTicketsRunnable(final TicketTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.loadTickets();
    }
}
