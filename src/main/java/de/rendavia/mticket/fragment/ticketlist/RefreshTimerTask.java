package de.rendavia.mticket.fragment.ticketlist;

import android.app.Activity;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
    final TicketListPagerFragment fragment;

    RefreshTimerTask(TicketListPagerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs on the Timer's thread. Once the fragment is detached it does nothing, which ends the
     * rescheduling chain.
     */
    @Override
    public final void run() {
        // Read once: the fragment may detach on the main thread meanwhile.
        final Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new UiRefreshRunnable(this));
        }
    }
}
