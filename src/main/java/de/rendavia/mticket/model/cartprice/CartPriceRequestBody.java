/*
 * Request body for cart pricing: a cart that starts empty and is filled through getCart(), plus
 * the priceInfo object from the previous response, set before the next request.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;

/**
 * Body of the cart price requests: {"cart", "priceInfo" (handed back from the last response)}.
 */
public class CartPriceRequestBody extends JsonParcelable {

    public static final Parcelable.Creator<CartPriceRequestBody> CREATOR = new JsonCreator<>(CartPriceRequestBody.class);

    /**
     * Created eagerly so getCart() never returns null and callers can fill the cart in place.
     */
    private CartPrice cart = new CartPrice();
    private JsonObject priceInfo;

    public CartPrice getCart() {
        return cart;
    }

    public void setPriceInfo(JsonObject priceInfo) {
        this.priceInfo = priceInfo;
    }
}
