package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ProductPathReference instances through its protected Parcel constructor for the class's
 * CREATOR, and returns typed arrays for newArray.
 */
final class ProductPathReferenceCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ProductPathReference(parcel);
    }

    @Override
    public final Object[] newArray(int paramInt) {
        return new ProductPathReference[paramInt];
    }
}
