/*
 * Reads the app's display name from the rentero_app_name string in the given context's resources.
 */
package de.rendavia.mticket.util;

import android.content.Context;

import de.rentero.mobile.android.wienerlinien.R;

public final class AppNameUtils {
    public static String getAppName( Context context ) {
        return context.getResources().getString( R.string.rentero_app_name );
    }
}
