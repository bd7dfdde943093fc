/*
 * Whenever the session state changes, wraps the new state in a ManifestResyncRunnable and runs it
 * on the activity's UI thread.
 */
package de.rendavia.mticket;

import de.rendavia.android.libesp.SessionStateListener;

final class ManifestResyncListener
        implements SessionStateListener {
    final RenteroActivity activity;

    ManifestResyncListener(RenteroActivity paramRenteroActivity) {
        activity = paramRenteroActivity;
    }

    @Override
    public final void onSessionStateChanged(boolean paramBoolean) {
        activity.runOnUiThread(new ManifestResyncRunnable(this, paramBoolean));
    }
}
