/*
 * Small helpers over Android Resources: the current configuration's locale, and lookups of
 * resources by name in the package that holds the app's own name string.
 */
package de.rendavia.mticket.util;

import android.content.res.Resources;

import de.rentero.mobile.android.wienerlinien.R;

import java.util.Locale;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    public static Locale getLocale(Resources resources) {
        return resources.getConfiguration().locale;
    }

    /**
     * The id of a resource of the app's package by name, 0 if there is none.
     */
    public static int getIdentifier(Resources resources, String name, String type) {
        return resources.getIdentifier(name, type, getResourcePackageName(resources));
    }

    public static String getResourcePackageName(Resources resources) {
        // The package is the one that owns this string resource, so getIdentifier searches exactly
        // that package.
        return resources.getResourcePackageName(R.string.rentero_app_name);
    }
}
