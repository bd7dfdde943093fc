/*
 * Notifies the fragment's adapter that its data changed and then calls the fragment's
 * scheduleRefresh; both steps are skipped once the adapter is null.
 */
package de.rendavia.mticket.fragment.ticketlist;

final class RefreshRunnable implements Runnable {
    final TicketTabFragment fragment;

    RefreshRunnable(final TicketTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // don't modify adapter when view has been destroyed meanwhile
        if (fragment.adapter != null) {
            fragment.adapter.notifyDataSetChanged();
            fragment.scheduleRefresh();
        }
    }
}
