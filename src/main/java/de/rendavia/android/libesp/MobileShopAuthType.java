package de.rendavia.android.libesp;

/**
 * How the customer is known to the shop.
 */
public enum MobileShopAuthType {
    /** Not known. */
    NONE,
    /** Anonymous purchase. */
    ANONYMOUS,
    /** User name and password. */
    USER_PASSWORD,
    /** Third-party login (T-Connect). */
    TCONNECT
}
