/*
 * A Runnable that stops the owning LocationField's location updates and any running lookup.
 */
package de.rendavia.mticket.view.dialog;

final class ResetRunnable implements Runnable {
    final LocationField owner;
    ResetRunnable(final LocationField locationField) {
        this.owner = locationField;
    }

    @Override
    public final void run() {
        this.owner.stopLocationUpdates();
    }
}
