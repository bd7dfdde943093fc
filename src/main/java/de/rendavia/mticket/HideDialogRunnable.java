/*
 * Runnable that hides the activity's inspectionDialog when run, rather than dismissing it.
 */
package de.rendavia.mticket;

final class HideDialogRunnable
        implements Runnable {
    final RenteroActivity activity;

    HideDialogRunnable(RenteroActivity paramRenteroActivity) {
        activity = paramRenteroActivity;
    }

    @Override
    public final void run() {
        activity.inspectionDialog.hide();
    }
}
