/*
 * Singleton whose methods all have empty bodies, so init and the track calls have no effect;
 * getInstance only returns the single instance.
 */
package de.rendavia.mticket.analytics;

import android.content.Context;

/**
 * The app's tracking facade. No analytics SDK is part of the build and the calls pass no data, so
 * nothing is recorded.
 */
public final class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
    }

    public static void track() {
    }

    public static void trackEvent() {
    }

    public static void trackTicketSelected() {
    }

    public static void trackSale() {
    }
}
