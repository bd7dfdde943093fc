/*
 * Callback run when a user has logged out.
 */
package de.rendavia.ticketkauf.util;

public interface UserLogoutListener {
    void onUserLoggedOut();
}
