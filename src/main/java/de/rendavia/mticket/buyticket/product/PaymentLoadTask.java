/*
 * Requests a cart price for one purchase step and feeds the response back to the fragment. On
 * success the price view is updated and then the step is continued with the request that produced
 * it. On finish only the task the fragment still tracks clears the loading state, hides the
 * spinner and shows the price. This one differs from ProductDetailsTask by also ending loading.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.view.View;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.service.ServiceResult;

final class PaymentLoadTask extends RequestTask {
    /**
     * Both values are kept so handleCartPriceResult gets the same step and request that produced
     * the response.
     */
    final int cartStep;
    final CartPriceRequestBody priceRequest;
    final ProductFragment outer;
    PaymentLoadTask(ProductFragment productFragment, Context context,
            UnauthorizedListener authListener,
            HttpErrorListener errorListener, int cartStep, CartPriceRequestBody priceRequest) {
        super(context, authListener, errorListener);
        outer = productFragment;
        this.cartStep = cartStep;
        this.priceRequest = priceRequest;
    }

    @Override
    protected final void onSuccess(Object result) {
        // The cart price view is updated before the payment response is handled for cartStep.
        CartPriceResponse response = (CartPriceResponse) result;
        outer.onCartPriceAvailable(response);
        outer.handleCartPriceResult(cartStep, priceRequest, response);
    }

    @Override
    protected final void onFinished() {
        // Only the task the fragment still tracks ends the loading state.
        if (outer.priceRequestTask == this) {
            outer.onPriceRequestFinished();
            // This task also ends the fragment's loading state, which ProductDetailsTask does not
            // do.
            outer.setLoading(false);

            outer.progressBar.setVisibility(View.GONE);
            outer.priceText.setVisibility(View.VISIBLE);
        }
        super.onFinished();
    }

    @Override
    protected final void onFailure(ServiceResult exception) {
        // The fragment is told about the failure before the base class handles it.
        outer.onPriceRequestFailed();
        super.onFailure(exception);
    }
}
