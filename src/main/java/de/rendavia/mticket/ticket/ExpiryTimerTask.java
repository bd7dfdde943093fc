/*
 * Runs on a Timer thread and hands the dialog work to the activity's UI thread, where dialogs must
 * be built. The runnable shows the expired message with an OK that finishes the activity.
 */
package de.rendavia.mticket.ticket;

import android.app.AlertDialog;

import de.rentero.mobile.android.wienerlinien.R;

import java.util.TimerTask;

/**
 * Runs when the shown ticket has expired and shows the "ticket expired" dialog on the UI thread.
 */
final class ExpiryTimerTask extends TimerTask {
    final RenteroTicketActivity activity;

    ExpiryTimerTask(RenteroTicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new ExpiredDialogRunnable(activity));
    }

    private static final class ExpiredDialogRunnable implements Runnable {
        private final RenteroTicketActivity activity;

        ExpiredDialogRunnable(RenteroTicketActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Skipped while the activity is finishing, so no dialog gets attached to a window that
            // is going away.
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setMessage(R.string.ticket_expired)
                        .setPositiveButton(R.string.dialog_set, new ExpiredClickListener(activity)).create().show();
            }
        }
    }
}
