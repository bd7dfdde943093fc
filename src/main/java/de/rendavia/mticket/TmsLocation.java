package de.rendavia.mticket;

import android.location.Location;

/**
 * Interface which all objects which represent a location in the TMS need to implement.
 */
public abstract interface TmsLocation {
    /**
     * Return the type of this location.
     */
    int getTMSType();

    /**
     * Return the location identifier.
     */
    String getTMSIdentifier();

    /**
     * Return the display name of this location.
     */
    String getTMSName();

    /**
     * Return the code of the region this location is part of.
     */
    String getTMSRegion();

    /**
     * Return the geolocation of this location or null if none is defined.
     */
    Location getTMSGeoLocation();
}
