/*
 * Each constant names one entry in the shop's preferences: the chosen backend, tabs and product
 * category, the product hash, hints, link and checkbox choices, sync times and the server time
 * offset, and the session's login state, user and stored credentials.
 */
package de.rendavia.android.libesp;

/**
 * Keys of the shop's one preferences file ({@code common.Prefs}).
 */
public enum MobileShopPrefKey {
    ACTIVE_BACKEND,
    LAST_ACTIVE_TAB,
    LAST_ACTIVE_PRODUCT_TAB,
    SELECTED_PRODUCT_CATEGORY_ID,
    PRODUCT_HASH,
    SHOW_VALIDITY_HINT,
    VOUCHER_LINK_URI,
    CHECKBOX_CONFIRM_PURCHASE,
    CHECKBOX_FINGERPRINT_CONFIRMATION,
    CHECKBOX_STATION_GEOLOCATION,
    LAST_MANIFEST_SYNC,
    RENTERO_VERSION_DATE,
    /** Server time minus device time at the last ticket sync, in ms. */
    SERVER_TIME_OFFSET,
    /** Device time of the last ticket sync, in ms. */
    LAST_TICKET_SYNC,
    /** Login state of the session, e.g. "active_remember". */
    LOGIN_STATE,
    /** The session's user (common.CacheCleaner): auth type name, flags and names. */
    AUTH_TYPE,
    AUTHENTICATED,
    STORED_CREDENTIALS,
    USER_NAME,
    /** The user's password while the credentials are stored (sent as HTTP Basic auth). */
    PASSWORD,
    TCONNECT_USER_NAME
}
