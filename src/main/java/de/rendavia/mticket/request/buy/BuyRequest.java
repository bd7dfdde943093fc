/*
 * Posts a buy body to the backend's buy URL and parses a 200 answer as ProductBuyInfo; only a
 * logged-in user may send it.
 */
package de.rendavia.mticket.request.buy;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.mticket.request.Request;

/**
 * Sends a buy: the cart with the chosen payment, or the summary form; for a customer only.
 */
public class BuyRequest extends Request<ProductBuyInfo> {

    public BuyRequest(Context context, BuyRequestBody body) {
        // needsLogin is true, so with auth type NONE execute() throws a RequestException before
        // any connection opens.
        super(context, BackendManager.getActiveBackend().getBuyUrl(), body, ProductBuyInfo.class, true);
    }
}
