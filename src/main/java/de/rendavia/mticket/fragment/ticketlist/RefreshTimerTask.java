package de.rendavia.mticket.fragment.ticketlist;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
    final TicketListFragment3 fragment;

    RefreshTimerTask(TicketListFragment3 fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs on the Timer's thread. Once the fragment is detached it does nothing, which ends the
     * rescheduling chain.
     */
    @Override
    public final void run() {
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new UiRefreshRunnable(this));
        }
    }
}
