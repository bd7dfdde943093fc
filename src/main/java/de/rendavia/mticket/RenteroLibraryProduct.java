/*
 * Adds the catalogue product identifier to LibraryProduct. In the parcel it is written after the
 * base fields and read back in the same order through CREATOR. Its two-argument getCartProduct
 * lays a field selection, such as the one LibraryProductResolver produces, over the base cart
 * line.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.util.GsonProvider;

import java.util.Map;

/**
 * A host app's ticket that names a catalogue product by its identifier.
 */
public class RenteroLibraryProduct extends LibraryProduct {

    public static final Parcelable.Creator<RenteroLibraryProduct> CREATOR = new RenteroLibraryProductCreator();

    private final String productIdentifier;

    public RenteroLibraryProduct(TmsProductTicket ticket) {
        super(ticket);
        productIdentifier = ticket.getTMSProductIdentifier();
    }

    protected RenteroLibraryProduct(Parcel in) {
        super(in);
        productIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(productIdentifier);
    }

    public final String getProductIdentifier() {
        return productIdentifier;
    }

    /**
     * The cart line with the field values selected for the ticket's data added.
     */
    public final CartProduct getCartProduct(long productId, JsonObject selection) {
        // The cart line goes to a JSON tree and back, so selected values can be set by field name
        // without knowing CartProduct's fields.
        JsonObject json = GsonProvider.getGson().toJsonTree(getCartProduct(productId)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> value : selection.entrySet()) {
            // A selected key overwrites a property of the same name in the base line; e.g. the
            // selection {"zone":"100"} sets or replaces the property zone.
            json.add(value.getKey(), value.getValue());
        }
        return GsonProvider.getGson().fromJson(json, CartProduct.class);
    }
}
