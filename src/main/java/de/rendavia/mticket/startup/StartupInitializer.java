/*
 * Holds the library's start-up step, which hands the context to CryptoHelper; the private
 * constructor prevents instances.
 */
package de.rendavia.mticket.startup;

import android.content.Context;

import de.rendavia.mticket.common.CryptoHelper;

/**
 * The library's one-time start-up work: the key of the app's encrypted files.
 */
public final class StartupInitializer {

    private StartupInitializer() {
    }

    public static void init(Context context) {
        CryptoHelper.init(context);
    }
}
