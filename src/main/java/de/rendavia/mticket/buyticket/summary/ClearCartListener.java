/*
 * Positive-button handler of the clear-cart dialog: it empties and resets the request cart, resets
 * the response's cart price, then asks the summary to fetch a new price.
 */
package de.rendavia.mticket.buyticket.summary;

import android.content.DialogInterface;

final class ClearCartListener implements DialogInterface.OnClickListener {

    final SummaryFragment summary;

    ClearCartListener(SummaryFragment summaryFragment) {
        summary = summaryFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        summary.getCartPriceRequestBody().getCart().getItems().clear();
        summary.getCartPriceRequestBody().getCart().reset();
        summary.getCartPriceResponse().getCartPrice().reset();
        summary.requestCartUpdate();
    }
}
