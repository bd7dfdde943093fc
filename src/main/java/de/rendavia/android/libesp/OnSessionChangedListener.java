/*
 * Two callbacks with no arguments, one for each direction of a session change.
 */
package de.rendavia.android.libesp;

/**
 * Login and logout of the shop session, registered with {@code common.CacheCleaner}.
 */
public interface OnSessionChangedListener {
    void onUserLoggedIn();

    void onUserLoggedOut();
}
