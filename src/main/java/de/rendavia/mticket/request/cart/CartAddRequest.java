/*
 * Asks the cart price URL for a price check of the body, with the mode added as an extra JSON
 * member; no login is needed.
 */
package de.rendavia.mticket.request.cart;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.request.Request;

/**
 * Prices the cart with the product being edited. The mode goes with the body as "mode": -1 the
 * fields are checked in full (a product without partial input), 0 a price refresh (missing values
 * are no errors), 1 the check before buying (also payment methods and customer data).
 */
public class CartAddRequest extends Request<CartPriceResponse> {

    public CartAddRequest(Context context, CartPriceRequestBody body, int mode) {
        // withValue serializes the body right here, so later changes to the body object do not
        // reach the request. For example, mode 0 sends the body's members plus "mode": 0.
        super(context, BackendManager.getActiveBackend().getCartPriceUrl(), withValue(body, "mode", mode),
                CartPriceResponse.class, false);
    }
}
