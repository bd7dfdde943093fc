/*
 * Reacts to a user logout by clearing the cache and storing false for the purchase-confirmation
 * checkbox preference; login needs no action. RenteroLibrary.initialize registers one instance
 * with the application context.
 */
package de.rendavia.mticket.bootstrap;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.UserSessionListener;
import de.rendavia.mticket.common.CacheCleaner;

final class LogoutHandler implements UserSessionListener {
    private final Context context;

    public LogoutHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void onUserLoggedIn() {
    }

    @Override
    public final void onUserLoggedOut() {
        CacheCleaner.clear(this.context, true);
        Prefs.put(this.context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, Boolean.valueOf(false));
    }
}
