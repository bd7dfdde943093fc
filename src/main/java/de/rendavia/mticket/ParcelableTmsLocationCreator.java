/*
 * Rebuilds ParcelableTmsLocation instances through its Parcel constructor for the class's CREATOR,
 * and returns typed arrays for newArray.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableTmsLocationCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel paramParcel) {
        return new ParcelableTmsLocation(paramParcel);
    }

    @Override
    public final Object[] newArray(int paramInt) {
        return new ParcelableTmsLocation[paramInt];
    }
}
