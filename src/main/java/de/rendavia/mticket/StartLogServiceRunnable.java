/*
 * Runnable that, when run, starts LogService with the activity's application context rather than
 * the activity itself.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.services.log.LogService;

final class StartLogServiceRunnable
        implements Runnable {
    final RenteroActivity activity;

    StartLogServiceRunnable(RenteroActivity paramRenteroActivity) {
        activity = paramRenteroActivity;
    }

    @Override
    public final void run() {
        LogService.start(activity.getApplicationContext());
    }
}
