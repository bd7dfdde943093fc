/*
 * Static entry points for the shop session that forward to CacheCleaner: the auth type is read
 * from it, and a quick buy first clears what it holds.
 */
package de.rendavia.android.libesp;

import android.content.Context;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.CacheCleaner;

public final class ShopSession {

    private ShopSession() {
    }

    public static MobileShopAuthType getAuthType(Context context) {
        return CacheCleaner.getAuthType(context);
    }

    /**
     * Readies the session for a one-step buy: what an earlier buy left in the cache is dropped.
     */
    public static void prepareQuickBuy(RenteroActivity activity) {
        CacheCleaner.clear(activity, false);
    }
}
