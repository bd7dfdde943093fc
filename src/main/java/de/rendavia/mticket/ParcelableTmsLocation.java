/*
 * Holds a TMS location in a form that can travel in a Parcel. Both source constructors copy type,
 * identifier, name, region and an optional geolocation into fields, and the getters return them
 * unchanged. writeToParcel and the Parcel constructor carry the same five fields in one fixed
 * order, and CREATOR, backed by ParcelableTmsLocationCreator, rebuilds instances from a Parcel. A
 * source without coordinates yields a null geolocation, which getTMSGeoLocation returns as is.
 */
package de.rendavia.mticket;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.location.BaseLocation;

public final class ParcelableTmsLocation
        implements Parcelable, TmsLocation {
    public static final Parcelable.Creator<ParcelableTmsLocation> CREATOR = new ParcelableTmsLocationCreator();

    /**
     * Null when the source had no coordinates; otherwise a Location owned by this object, never
     * the source's instance.
     */
    private Location mGeoLocation;

    private String mRegion;

    private String mName;

    private String mIdentifier;

    private int mType;

    public ParcelableTmsLocation(BaseLocation paramLocation) {
        mType = paramLocation.getType();
        mIdentifier = paramLocation.getIdentifier();
        mName = paramLocation.getName();
        mRegion = paramLocation.getRegion();
        if (paramLocation.hasCoordinates()) {
            // Only latitude and longitude are set on this new Location; the provider string is
            // just its label, and accuracy, altitude and time keep the defaults of a fresh
            // Location.
            Location local = new Location("mobileshop");
            local.setLatitude(paramLocation.getLatitude());
            local.setLongitude(paramLocation.getLongitude());
            mGeoLocation = local;
        } else {
            mGeoLocation = null;
        }
    }

    public ParcelableTmsLocation(TmsLocation locationable) {
        mType = locationable.getTMSType();
        mIdentifier = locationable.getTMSIdentifier();
        mName = locationable.getTMSName();
        mRegion = locationable.getTMSRegion();
        Location location = locationable.getTMSGeoLocation();
        if (location != null) {
            // The Location copy constructor gives this object its own instance, so later changes
            // to the source's Location don't reach it.
            mGeoLocation = new Location(location);
        } else {
            mGeoLocation = null;
        }
    }

    @Override
    public final int getTMSType() {
        return mType;
    }

    @Override
    public final String getTMSIdentifier() {
        return mIdentifier;
    }

    @Override
    public final String getTMSName() {
        return mName;
    }

    @Override
    public final String getTMSRegion() {
        return mRegion;
    }

    @Override
    public final Location getTMSGeoLocation() {
        return mGeoLocation;
    }

    public ParcelableTmsLocation(Parcel in) {
        // Reads must mirror writeToParcel exactly, an int, three strings, then the Location;
        // moving any field on either side shifts every field after it.
        mType = in.readInt();
        mIdentifier = in.readString();
        mName = in.readString();
        mRegion = in.readString();
        // A null geolocation written by writeParcelable reads back as null, keeping the
        // no-coordinates case across a round trip.
        mGeoLocation = in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mIdentifier);
        dest.writeString(mName);
        dest.writeString(mRegion);
        dest.writeParcelable(mGeoLocation, flags);
    }

    @Override
    public final int describeContents() {
        return 0;
    }
}
