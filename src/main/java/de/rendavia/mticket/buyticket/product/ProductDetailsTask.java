/*
 * Loads cart price details for display only: a successful response goes to onCartPriceAvailable
 * with no purchase step to continue. When it finishes, and only if it is still the fragment's
 * current price task, it restores the price view. Failures are reported to the fragment first and
 * then to RequestTask.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.view.View;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.service.ServiceResult;

final class ProductDetailsTask extends RequestTask {
    final ProductFragment outer;
    ProductDetailsTask(ProductFragment productFragment, Context context,
            UnauthorizedListener authListener,
            HttpErrorListener errorListener) {
        super(context, authListener, errorListener);
        outer = productFragment;
    }

    @Override
    protected final void onSuccess(Object result) {
        outer.onCartPriceAvailable((CartPriceResponse) result);
    }

    @Override
    protected final void onFinished() {
        // An older, replaced task skips this, so it cannot hide the spinner of a newer request.
        if (outer.priceRequestTask == this) {
            outer.onPriceRequestFinished();

            // This hides the spinner and shows the price.
            outer.progressBar.setVisibility(View.GONE);
            outer.priceText.setVisibility(View.VISIBLE);
        }
        super.onFinished();
    }

    @Override
    protected final void onFailure(ServiceResult exception) {
        outer.onPriceRequestFailed();
        super.onFailure(exception);
    }

    @Override
    protected final void onCancelled() {
        // Only delegates to the base class, so a cancelled task runs no fragment callback here.
        super.onCancelled();
    }
}
