/*
 * Rebuilds SimpleProduct instances from parcels through its Parcel constructor, which reads the
 * parent fields before the identifier, and sizes arrays for Parcelable.Creator.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for {@link SimpleProduct} parcels.
 */
final class SimpleProductCreator implements Parcelable.Creator<SimpleProduct> {

    @Override
    public final SimpleProduct createFromParcel(Parcel source) {
        return new SimpleProduct(source);
    }

    @Override
    public final SimpleProduct[] newArray(int size) {
        return new SimpleProduct[size];
    }
}
