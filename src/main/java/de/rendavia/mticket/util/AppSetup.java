/*
 * A hook every activity calls when it starts; setup does nothing and the class cannot be
 * instantiated.
 */
package de.rendavia.mticket.util;

import android.app.Activity;

/**
 * Per-activity setup, run first in every activity's onCreate. This build needs none.
 */
public final class AppSetup {

    private AppSetup() {
    }

    public static void setup(Activity activity) {
    }
}
