/*
 * Request body sent to buy the cart. Through FormModel.Adapter, the summary form's own members
 * ride in the inherited values object beside the declared fields, and are written back out with
 * them. The cart, prices and payment data are set on it before sending, and CREATOR lets it cross
 * a Parcel as JSON. getProducts decides which lines are bought.
 */
package de.rendavia.mticket.model.buy;

import android.net.Uri;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import de.rendavia.mticket.model.FormModel;
import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPrice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Body of the buy request: the values of the summary form (such as "payment_method"
 * {"payment_choice", …}) plus {"items" (the form's cart lines), "cart", "priceInfo", "summary",
 * "total", "paymentParameters", "saleType", "doneUrl"}; {@link #put} adds a value such as the
 * payment "id".
 */
@JsonAdapter(FormModel.Adapter.class)
public class BuyRequestBody extends FormModel {

    /**
     * Rebuilt through JSON, so the extra form values in values survive the trip through the
     * Parcel.
     */
    public static final Parcelable.Creator<BuyRequestBody> CREATOR = new JsonCreator<>(BuyRequestBody.class);

    private List<CartProduct> items;
    private CartPrice cart;
    private JsonObject priceInfo;
    private JsonObject summary;
    private BigDecimal total;
    private HashMap<String, String> paymentParameters;
    private String saleType;
    private String doneUrl;

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public List<CartProduct> getItems() {
        return items;
    }

    /**
     * @return the lines to buy: those of the cart, else those of the form
     */
    public Collection<CartProduct> getProducts() {
        // A set cart always wins, even when it is empty: a non-null cart with no lines yields its
        // empty list, not the form's items.
        if (cart != null) {
            // This is the cart's live list, so changes made through it change the cart.
            return cart.getItems();
        }
        // The fallback is a new list on each call, so adding to it changes nothing here.
        return hasItems() ? items : new ArrayList<CartProduct>();
    }

    public void setCart(CartPrice cart) {
        this.cart = cart;
    }

    public void setPriceInfo(JsonObject priceInfo) {
        this.priceInfo = priceInfo;
    }

    /**
     * Same as setPriceInfo; both set the one priceInfo field.
     */
    public void setPriceData(JsonObject priceData) {
        setPriceInfo(priceData);
    }

    public void setSummary(JsonObject summary) {
        this.summary = summary;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public void setPaymentParameters(HashMap<String, String> paymentParameters) {
        this.paymentParameters = paymentParameters;
    }

    public void put(String key, String value) {
        // Goes into the form values, not a field, so it is written beside the fields. A field of
        // the same name that has a value replaces it on write.
        values.addProperty(key, value);
    }

    public String getSaleType() {
        return saleType;
    }

    public Uri getDoneUrl() {
        // Parsed on every call; an absent doneUrl gives null rather than an empty Uri.
        return doneUrl != null ? Uri.parse(doneUrl) : null;
    }
}
