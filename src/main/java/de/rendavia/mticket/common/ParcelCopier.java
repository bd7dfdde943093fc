/*
 * Copies a Parcelable by writing it into a parcel owned by the caller and reading it back; the
 * parcel must start empty, as the read begins at position 0.
 */
package de.rendavia.mticket.common;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCopier {

    private ParcelCopier() {
    }

    /**
     * A deep copy of source: written into the parcel, then read back from its start.
     */
    public static <T extends Parcelable> T copy(Parcel parcel, Parcelable source, ClassLoader loader) {
        parcel.writeParcelable(source, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(loader);
    }
}
