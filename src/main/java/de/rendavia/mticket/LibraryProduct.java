/*
 * Copies a TmsTicket's quantity, validity start, tariff zones, locations, price and currency into
 * its own fields, so later changes to the ticket do not reach it. The fields can be flattened
 * through a Parcel so the copy can be handed between components. Locations are kept as
 * ParcelableTmsLocation snapshots and turned into BaseLocation objects only for the cart.
 * getCartProduct writes the fields into a JSON object, lets Gson read that as a CartProduct and
 * then sets its product key. Subclasses write their own fields after this class's fields in the
 * parcel.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.util.GsonProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

/**
 * Parcelable snapshot of a host app's ticket. Its cart line carries the ticket's values under the
 * form field names "quantity", "validity_begin", "tariff_zones", "start_location",
 * "via_locations" and "destination_location".
 */
public abstract class LibraryProduct implements Parcelable, RenteroLibraryItem {

    private final int quantity;
    private final Date validityBegin;
    private final List<String> tariffZoneIdentifiers;
    private final ParcelableTmsLocation startLocation;
    private final List<ParcelableTmsLocation> viaLocations;
    private final ParcelableTmsLocation destinationLocation;
    private final BigDecimal price;
    private final String currency;

    public LibraryProduct(TmsTicket ticket) {
        quantity = ticket.getTMSQuantity();
        validityBegin = ticket.getTMSValidityBegin();
        // The zone list is copied, and a null list stays null rather than becoming empty.
        tariffZoneIdentifiers = ticket.getTMSTariffZoneIdentifiers() != null
                ? new ArrayList<>(ticket.getTMSTariffZoneIdentifiers()) : null;
        startLocation = snapshot(ticket.getTMSStartLocation());
        // Unlike the tariff zones, via locations are never null: a missing list gives an empty
        // one.
        viaLocations = new ArrayList<>();
        if (ticket.getTMSViaLocations() != null) {
            for (TmsLocation location : ticket.getTMSViaLocations()) {
                viaLocations.add(snapshot(location));
            }
        }
        destinationLocation = snapshot(ticket.getTMSDestinationLocation());
        price = ticket.getTMSPrice();
        currency = ticket.getTMSCurrency();
    }

    protected LibraryProduct(Parcel in) {
        // Same order as writeToParcel.
        quantity = in.readInt();
        long begin = in.readLong();
        // Long.MIN_VALUE stands for a missing validity begin, matching writeToParcel.
        validityBegin = begin == Long.MIN_VALUE ? null : new Date(begin);
        // A null list written by writeStringList comes back null here.
        tariffZoneIdentifiers = in.createStringArrayList();
        startLocation = in.readParcelable(ParcelableTmsLocation.class.getClassLoader());
        viaLocations = in.createTypedArrayList(ParcelableTmsLocation.CREATOR);
        destinationLocation = in.readParcelable(ParcelableTmsLocation.class.getClassLoader());
        String amount = in.readString();
        // The price travels as text and is rebuilt from it, so the amount is never rounded through
        // a double; a null price is written as a null string and read back as null.
        price = amount == null ? null : new BigDecimal(amount);
        currency = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(quantity);
        dest.writeLong(validityBegin == null ? Long.MIN_VALUE : validityBegin.getTime());
        dest.writeStringList(tariffZoneIdentifiers);
        dest.writeParcelable(startLocation, flags);
        dest.writeTypedList(viaLocations);
        dest.writeParcelable(destinationLocation, flags);
        // toPlainString writes no exponent, e.g. a price of 1E+3 is sent as "1000".
        dest.writeString(price == null ? null : price.toPlainString());
        dest.writeString(currency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static ParcelableTmsLocation snapshot(TmsLocation location) {
        return location != null ? new ParcelableTmsLocation(location) : null;
    }

    private static BaseLocation toBaseLocation(TmsLocation location) {
        return location != null ? new BaseLocation(location) : null;
    }

    public final int getQuantity() {
        return quantity;
    }

    public final Date getValidityBegin() {
        return validityBegin;
    }

    public final List<String> getTariffZoneIdentifiers() {
        return tariffZoneIdentifiers;
    }

    public final ParcelableTmsLocation getStartLocation() {
        return startLocation;
    }

    public final List<ParcelableTmsLocation> getViaLocations() {
        return viaLocations;
    }

    public final ParcelableTmsLocation getDestinationLocation() {
        return destinationLocation;
    }

    @Override
    public final boolean hasPrice() {
        return price != null;
    }

    @Override
    public final BigDecimal getPrice() {
        return price;
    }

    @Override
    public final boolean hasCurrency() {
        return currency != null;
    }

    @Override
    public final Currency getCurrency() {
        // Currency.getInstance throws IllegalArgumentException when the stored code is not an ISO
        // 4217 code.
        return currency != null ? Currency.getInstance(currency) : null;
    }

    @Override
    public CartProduct getCartProduct(long productId) {
        Gson gson = GsonProvider.getGson();
        List<BaseLocation> via = new ArrayList<>();
        // Via locations are converted one by one in their order, and a null snapshot stays a null
        // entry.
        for (ParcelableTmsLocation location : viaLocations) {
            via.add(toBaseLocation(location));
        }
        JsonObject values = new JsonObject();
        values.addProperty("quantity", quantity);
        // Gson turns a null date, zone list or location into a JSON null, so the property is
        // present but empty.
        values.add("validity_begin", gson.toJsonTree(validityBegin));
        values.add("tariff_zones", gson.toJsonTree(tariffZoneIdentifiers));
        values.add("start_location", gson.toJsonTree(toBaseLocation(startLocation)));
        values.add("via_locations", gson.toJsonTree(via));
        values.add("destination_location", gson.toJsonTree(toBaseLocation(destinationLocation)));
        // Gson ignores any property whose name CartProduct does not map, so the property names
        // here must match its serialized names.
        CartProduct cartProduct = gson.fromJson(values, CartProduct.class);
        // The product key is set after parsing, so productId needs no JSON form.
        cartProduct.setProductKey(new ProductKey(productId));
        return cartProduct;
    }
}
