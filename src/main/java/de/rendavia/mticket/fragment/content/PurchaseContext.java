/*
 * The fields travel through a parcel in a fixed order: price request, price response, payment,
 * auth type name and icon, with the private constructor reading them back in the same order. The
 * product cache is never written to the parcel; only copy() carries it over. getPriceRequestBody
 * and setPriceRequestBody are aliases of the plain price request accessors.
 */
package de.rendavia.mticket.fragment.content;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.common.ParcelCopier;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.media.IconData;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The cart state of one purchase: price request and response, chosen payment, auth type the cart
 * was priced under, the product icon and a cache of the loaded products (not parcelled).
 */
public class PurchaseContext implements Parcelable {

    public static final Parcelable.Creator<PurchaseContext> CREATOR = new Parcelable.Creator<PurchaseContext>() {
        @Override
        public PurchaseContext createFromParcel(Parcel in) {
            return new PurchaseContext(in);
        }

        @Override
        public PurchaseContext[] newArray(int size) {
            return new PurchaseContext[size];
        }
    };

    /**
     * Starts as an empty body so a new context can already count its lines; the parcel constructor
     * or the setter can later make it null.
     */
    private CartPriceRequestBody priceRequest = new CartPriceRequestBody();
    private CartPriceResponse priceResponse;
    private Payment payment;
    private MobileShopAuthType authType;
    private IconData icon;
    /**
     * Final, so the same map instance stays for the life of the object; copy() fills the copy's
     * own map.
     */
    private final Map<ProductKey, BaseProduct> productCache = new HashMap<>();

    public PurchaseContext() {
    }

    private PurchaseContext(Parcel in) {
        // The nested parcelables are read with this class's loader, so their classes resolve from
        // the app.
        ClassLoader loader = PurchaseContext.class.getClassLoader();
        priceRequest = in.readParcelable(loader);
        priceResponse = in.readParcelable(loader);
        payment = in.readParcelable(loader);
        // The auth type travels as its enum name, or as null; valueOf throws if the string is not
        // a name of MobileShopAuthType.
        String auth = in.readString();
        authType = auth != null ? MobileShopAuthType.valueOf(auth) : null;
        icon = in.readParcelable(loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(priceRequest, flags);
        dest.writeParcelable(priceResponse, flags);
        dest.writeParcelable(payment, flags);
        // The counterpart of the read in the parcel constructor; the order of these writes must
        // match the reads there.
        dest.writeString(authType != null ? authType.name() : null);
        dest.writeParcelable(icon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CartPriceRequestBody getPriceRequest() {
        return priceRequest;
    }

    public void setPriceRequest(CartPriceRequestBody priceRequest) {
        this.priceRequest = priceRequest;
    }

    public CartPriceRequestBody getPriceRequestBody() {
        return getPriceRequest();
    }

    public void setPriceRequestBody(CartPriceRequestBody priceRequest) {
        setPriceRequest(priceRequest);
    }

    public CartPriceResponse getPriceResponse() {
        return priceResponse;
    }

    public void setPriceResponse(CartPriceResponse priceResponse) {
        this.priceResponse = priceResponse;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public MobileShopAuthType getAuthType() {
        return authType;
    }

    public void setAuthType(MobileShopAuthType authType) {
        this.authType = authType;
    }

    public Map<ProductKey, BaseProduct> getProductCache() {
        return productCache;
    }

    public void setIcon(IconData icon) {
        this.icon = icon;
    }

    /**
     * Number of lines in the cart of the price request.
     */
    public int getItemCount() {
        // A null request counts as 0 lines; otherwise the request's cart must not be null.
        return priceRequest != null ? priceRequest.getCart().getItems().size() : 0;
    }

    /**
     * A deep copy, so a purchase can go on without changing this cart.
     */
    public PurchaseContext copy() {
        Parcel parcel = Parcel.obtain();
        try {
            // The copy is made by writing this object to a parcel and reading it back, so the
            // parcelled fields are new objects; the cache map is new too, but it holds the same
            // product objects.
            PurchaseContext copy = ParcelCopier.copy(parcel, this, PurchaseContext.class.getClassLoader());
            copy.productCache.putAll(productCache);
            return copy;
        } finally {
            // The parcel is recycled even when the copy fails.
            parcel.recycle();
        }
    }

    /**
     * Drops the price response, so the cart is priced again before it is used.
     */
    public void refresh() {
        // Only the response is dropped; the request, payment, auth type and product cache stay.
        priceResponse = null;
    }
}
