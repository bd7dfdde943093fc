/*
 * The Parcelable creator used as RenteroLibraryProduct.CREATOR: it builds an instance through the
 * protected Parcel constructor and makes typed arrays of the requested size.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for {@link RenteroLibraryProduct} parcels.
 */
final class RenteroLibraryProductCreator implements Parcelable.Creator<RenteroLibraryProduct> {

    @Override
    public final RenteroLibraryProduct createFromParcel(Parcel source) {
        return new RenteroLibraryProduct(source);
    }

    @Override
    public final RenteroLibraryProduct[] newArray(int size) {
        return new RenteroLibraryProduct[size];
    }
}
