/*
 * Forwards login and logout events, once initialize has registered this with CacheCleaner, to
 * every UserSessionListener in RenteroLibrary in the order they were added.
 */
package de.rendavia.mticket.bootstrap;

import de.rendavia.android.libesp.OnSessionChangedListener;
import de.rendavia.mticket.UserSessionListener;

final class SessionListenerDispatcher implements OnSessionChangedListener {
    @Override
    public final void onUserLoggedOut() {
        for (UserSessionListener listener : RenteroLibrary.sessionListeners) {
            listener.onUserLoggedOut();
        }

    }

    @Override
    public final void onUserLoggedIn() {
        for (UserSessionListener listener : RenteroLibrary.sessionListeners) {
            listener.onUserLoggedIn();
        }

    }
}
