/*
 * Builds a new Intent for the system location source settings screen, with no extras or data.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system location settings.
 */
public final class LocationSettingsIntent {

    private LocationSettingsIntent() {
    }

    public static Intent create(Context context) {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }
}
