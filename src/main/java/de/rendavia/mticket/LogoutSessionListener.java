/*
 * Reacts to session changes: on logout it starts a TicketServicesStopTask with the application
 * context and, where supported, refreshes the options menu; login does nothing.
 */
package de.rendavia.mticket;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import de.rendavia.android.libesp.OnSessionChangedListener;
import de.rendavia.mticket.util.TicketServicesStopTask;

final class LogoutSessionListener
        implements OnSessionChangedListener {
    final RenteroActivity activity;

    LogoutSessionListener(RenteroActivity paramRenteroActivity) {
        activity = paramRenteroActivity;
    }

    @Override
    @SuppressLint({"NewApi"})
    public final void onUserLoggedOut() {
        TicketServicesStopTask localTicketServicesStopTask = new TicketServicesStopTask(activity.getApplicationContext());
        // From Honeycomb on, the task runs on the thread-pool executor instead of the serial
        // default, and the menu refresh is posted to the UI thread; invalidateOptionsMenu is an
        // API 11 method, so older versions only run the task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            localTicketServicesStopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            activity.runOnUiThread(new InvalidateMenuRunnable(this));
        } else {
            localTicketServicesStopTask.execute(new Void[0]);
        }
    }

    @Override
    public final void onUserLoggedIn() {
    }
}
