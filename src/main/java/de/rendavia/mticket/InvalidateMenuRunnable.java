/*
 * Runnable that invalidates the options menu of the activity held by the given
 * LogoutSessionListener, which runs it on the UI thread.
 */
package de.rendavia.mticket;

final class InvalidateMenuRunnable
        implements Runnable {
    final LogoutSessionListener sessionListener;

    InvalidateMenuRunnable(LogoutSessionListener paramSessionListener) {
        sessionListener = paramSessionListener;
    }

    @Override
    public final void run() {
        sessionListener.activity.invalidateOptionsMenu();
    }
}
