/*
 * Callback for requests the server rejected as unauthorized.
 */
package de.rendavia.ticketkauf.listener;

/**
 * Told when the server answers a request with 401 (login missing or lapsed).
 */
public interface UnauthorizedListener {
    void onUnauthorized();
}
