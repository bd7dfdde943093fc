package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Library product that also carries the TMS identifier of the ticket it was built from. The
 * identifier is parcelled after the superclass fields.
 */
public final class SimpleProduct extends LibraryProduct {

    private String mIdentifier;

    /**
     * Creates a product from the given ticket.
     *
     * @param ticket base for the product, not null
     */
    public SimpleProduct(TmsIdentifiedTicket ticket) {
        super(ticket);
        this.mIdentifier = ticket.getTMSIdentifier();
    }

    /**
     * Constructor used for Parcelable.
     *
     * @param in Source Parcel
     */
    protected SimpleProduct(Parcel in) {
        // Must read in the same order writeToParcel writes: the superclass fields first, then the
        // identifier.
        super(in);
        this.mIdentifier = in.readString();
    }

    /**
     * Required CREATOR field for creation of Parcelable
     */
    public static final Parcelable.Creator<SimpleProduct> CREATOR = new SimpleProductCreator();

    /**
     * The libraries ID of this product.
     *
     * @return The ID of this product
     */
    public final String getIdentifier() {
        return this.mIdentifier;
    }

    @Override
    public final String toString() {
        return "RenteroLibrarySimpleProduct [mIdentifier=" + mIdentifier + ", getQuantity()=" + getQuantity()
            + ", getValidityBegin()=" + getValidityBegin() + ", getTariffZoneIdentifiers()=" + getTariffZoneIdentifiers()
            + ", getStartLocation()=" + getStartLocation() + ", getViaLocations()=" + getViaLocations()
            + ", getDestinationLocation()=" + getDestinationLocation() + ", getPrice()=" + getPrice()
            + ", getCurrency()=" + getCurrency() + "]";
    }

    // ----------------------------------------------------------------------
    // - Parcel Methods
    // ----------------------------------------------------------------------

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, so the Parcel constructor reads it right after super(in). Moving it would
        // shift every field read after it.
        dest.writeString(this.mIdentifier);
    }
}
