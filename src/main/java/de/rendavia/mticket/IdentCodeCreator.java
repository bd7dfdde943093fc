/*
 * Rebuilds IdentCode objects from a Parcel through its Parcel constructor and allocates IdentCode
 * arrays of the requested size.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

final class IdentCodeCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel in) {
        return new IdentCode(in);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new IdentCode[size];
    }
}
