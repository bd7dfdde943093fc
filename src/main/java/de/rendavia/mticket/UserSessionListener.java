/*
 * Two callbacks, one for when the user logs in and one for when the user logs out.
 */
package de.rendavia.mticket;

/**
 * The app's login and logout listener, fed by {@code bootstrap.SessionListenerDispatcher}.
 */
public interface UserSessionListener {
    void onUserLoggedIn();

    void onUserLoggedOut();
}
