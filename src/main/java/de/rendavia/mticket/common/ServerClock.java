/*
 * Keeps the offset from device to server time and the device time of the last ticket sync in
 * Prefs, and derives the server time and whether a sync is due from them.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopPrefKey;

/**
 * Server-corrected time: the device clock plus the offset learnt at the last ticket sync.
 */
public final class ServerClock {

    /** A ticket sync older than this is due again. */
    public static final long SYNC_INTERVAL_MILLIS = 15 * 60 * 1000L;

    private ServerClock() {
    }

    /**
     * Stores the server's current time as read during a ticket sync; the sync is then the last
     * update.
     */
    public static void update(Context context, long serverTimeMillis) {
        long now = System.currentTimeMillis();
        // The offset is server time minus device time; e.g. a server time of 1,000,500 and a
        // device time of 1,000,000 store 500.
        Prefs.put(context, MobileShopPrefKey.SERVER_TIME_OFFSET, Long.valueOf(serverTimeMillis - now));
        // Device time is stored; getLastUpdateTime adds the offset to turn it into server time.
        Prefs.put(context, MobileShopPrefKey.LAST_TICKET_SYNC, Long.valueOf(now));
    }

    public static long getCurrentTimeMillis(Context context) {
        return System.currentTimeMillis() + Prefs.getLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, 0L);
    }

    /**
     * Server time of the last ticket sync; 0 or less when there was none.
     */
    public static long getLastUpdateTime(Context context) {
        long lastSync = Prefs.getLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, 0L);
        return lastSync <= 0 ? 0 : lastSync + Prefs.getLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, 0L);
    }

    public static boolean isSyncDue(Context context) {
        long lastUpdate = getLastUpdateTime(context);
        // Due when no sync happened yet, or once more than 900,000 ms of server time have passed;
        // e.g. a last update at 1,000,000 is due after 1,900,000.
        return lastUpdate <= 0 || getCurrentTimeMillis(context) - lastUpdate > SYNC_INTERVAL_MILLIS;
    }

    public static String getLoginState(Context context) {
        return Prefs.getString(context, MobileShopPrefKey.LOGIN_STATE, null);
    }
}
