/*
 * Rebuilds single Ident objects and Ident arrays from Parcels for the Android parcel mechanism,
 * using Ident's package-private Parcel constructor.
 */
package de.rendavia.mticket.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for {@link Ident} parcels.
 */
final class IdentCreator implements Parcelable.Creator<Ident> {

    @Override
    public final Ident createFromParcel(Parcel source) {
        return new Ident(source);
    }

    @Override
    public final Ident[] newArray(int size) {
        return new Ident[size];
    }
}
