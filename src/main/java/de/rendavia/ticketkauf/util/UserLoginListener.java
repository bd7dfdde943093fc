/*
 * Callback run when a user has logged in.
 */
package de.rendavia.ticketkauf.util;

public interface UserLoginListener {
    void onUserLoggedIn();
}
