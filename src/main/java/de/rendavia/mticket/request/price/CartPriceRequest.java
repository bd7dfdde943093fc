/*
 * Prices the cart at the same URL as CartAddRequest, with the auth flag added to the body as the
 * JSON member "auth"; no login needed.
 */
package de.rendavia.mticket.request.price;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.request.Request;

/**
 * Prices the whole cart for the summary. The auth flag goes with the body as "auth": 2 an
 * anonymous purchase, 1 a purchase of the logged-in customer.
 */
public class CartPriceRequest extends Request<CartPriceResponse> {

    public CartPriceRequest(Context context, CartPriceRequestBody body, int authFlag) {
        // needsLogin is false, so an anonymous purchase (flag 2) can be priced while the auth type
        // is NONE.
        super(context, BackendManager.getActiveBackend().getCartPriceUrl(), withValue(body, "auth", authFlag),
                CartPriceResponse.class, false);
    }
}
