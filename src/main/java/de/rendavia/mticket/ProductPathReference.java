/*
 * Parcelable pairing of a BaseProduct with a reference string and a path string, read through
 * getProduct and the TmsPathReference getters. The only constructor reads a Parcel: product, then
 * reference, then path, the same order in which writeToParcel writes them, and
 * ProductPathReferenceCreator calls it for CREATOR.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.BaseProduct;

public final class ProductPathReference
        implements Parcelable, TmsPathReference {
    private final BaseProduct product;
    private final String reference;
    private final String path;
    public static final Parcelable.Creator<ProductPathReference> CREATOR = new ProductPathReferenceCreator();

    public final BaseProduct getProduct() {
        return product;
    }

    @Override
    public final String getTMSReference() {
        return reference;
    }

    @Override
    public final String getTMSPath() {
        return path;
    }

    protected ProductPathReference(Parcel source) {
        // Reads the product with BaseProduct's class loader; a null product written by
        // writeParcelable comes back as null.
        product = source.readParcelable(BaseProduct.class.getClassLoader());
        reference = source.readString();
        path = source.readString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(product, flags);
        dest.writeString(reference);
        dest.writeString(path);
    }

    @Override
    public final int describeContents() {
        return 0;
    }
}
