/*
 * A static helper that wraps a ParcelableTmsLocation in a new BaseLocation and passes null through
 * as null.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.location.BaseLocation;

/**
 * Turns a host app's location into a station of the shop.
 */
public final class LocationConverter {

    private LocationConverter() {
    }

    public static BaseLocation convertMobileShopLocationToBaseLocation(ParcelableTmsLocation location) {
        return location != null ? new BaseLocation(location) : null;
    }
}
