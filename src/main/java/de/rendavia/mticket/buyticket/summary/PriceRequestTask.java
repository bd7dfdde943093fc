/*
 * Background price request owned by the summary fragment: a successful result goes to
 * onPriceResponse, and on completion the fragment's shared priceTask field, progress dialog and
 * buy button are tidied up.
 */
package de.rendavia.mticket.buyticket.summary;

import android.content.Context;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rendavia.ticketkauf.listener.HttpErrorListener;

final class PriceRequestTask extends RequestTask {

    final SummaryFragment summary;

    PriceRequestTask(SummaryFragment summaryFragment, Context context, UnauthorizedListener callback, HttpErrorListener errorCallback) {
        super(context, callback, errorCallback);
        summary = summaryFragment;
    }

    @Override
    protected final void onSuccess(Object result) {
        // The cast relies on requestCartUpdate executing this task with a CartPriceRequest.
        CartPriceResponse priceData = (CartPriceResponse) result;
        summary.onPriceResponse(priceData);
    }

    @Override
    protected final void onFinished() {
        // Only the task the fragment still tracks does the cleanup; when requestCartUpdate has
        // started a newer task, priceTask points to that one and this older task leaves the dialog
        // and button alone.
        if (summary.priceTask == this) {
            summary.priceTask = null;

            if (summary.progressDialog != null)
                summary.progressDialog.dismiss();

            // leave the summary if not authenticated
            if (!CacheCleaner.isAuthenticated(getContext())) {
                summary.getEosFragmentManager().popBackStack();
            }

            summary.updateBuyButton();
        }

        super.onFinished();
    }

}
