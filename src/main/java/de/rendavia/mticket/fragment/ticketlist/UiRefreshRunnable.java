/*
 * Posted to the UI thread by RefreshTimerTask. It notifies the fragment's refresh listeners first,
 * then asks the fragment to schedule the next refresh.
 */
package de.rendavia.mticket.fragment.ticketlist;

final class UiRefreshRunnable implements Runnable {
    final RefreshTimerTask task;

    UiRefreshRunnable(RefreshTimerTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.fragment.notifyRefreshListeners();
        task.fragment.scheduleRefresh();
    }
}
