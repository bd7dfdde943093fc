/*
 * Rebuilds ActivityResult objects from a Parcel through its Parcel constructor for
 * ActivityResult.CREATOR, and returns typed ActivityResult arrays for newArray.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

final class ActivityResultCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ActivityResult(parcel);
    }

    @Override
    public final Object[] newArray(int paramInt) {
        return new ActivityResult[paramInt];
    }
}
