/*
 * One callback that carries only the new authenticated flag and nothing about the user.
 */
package de.rendavia.android.libesp;

/**
 * Told when the shop session turns authenticated (true) or stops being so (false).
 */
public interface SessionStateListener {
    void onSessionStateChanged(boolean authenticated);
}
