/*
 * Loads a product relation and stores it on the fragment. If the relation has a product, that
 * product is shown and the continue button updated; otherwise the relation itself is shown. The
 * result is cached under the key given at construction. On finish, only the request the fragment
 * still tracks hides the progress and empty views and shows the price.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.view.View;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.RelationProduct;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rendavia.ticketkauf.listener.HttpErrorListener;

final class ProductLoadTask extends RequestTask {
    final ProductKey cacheKey;
    final ProductFragment outer;

    ProductLoadTask(ProductFragment productFragment, Context context, UnauthorizedListener authListener,
            HttpErrorListener errorListener, ProductKey productCacheKey) {
        super(context, authListener, errorListener);
        outer = productFragment;
        cacheKey = productCacheKey;
    }

    @Override
    protected final void onSuccess(Object result) {

        outer.relationProduct = (RelationProduct) result;
        outer.product = outer.relationProduct.getProduct();

        // put is called before the null check, so the cache also gets an entry when the relation
        // has no product.
        outer.getProductCache().put(cacheKey, outer.product);
        if (outer.product != null) {
            if (outer.priceText != null) {
                outer.priceText.setVisibility(View.VISIBLE);
            }

            outer.showProduct(outer.product);
            outer.updateContinueButton(outer.product);
        } else {
            outer.showRelation(outer.relationProduct);
            outer.onRelationProductLoaded(outer.relationProduct);
        }

        // Rebuilds the options menu so it matches the newly loaded product or relation.
        outer.getActivity().invalidateOptionsMenu();
    }

    @Override
    protected final void onFinished() {
        // A request the fragment has replaced leaves the views alone, so a stale response cannot
        // hide a newer request's progress.
        if (outer.relationRequest == this) {
            outer.onRelationRequestFinished();
            if (outer.progressBar != null) {
                outer.progressBar.setVisibility(View.GONE);
            }

            if (outer.priceText != null) {
                outer.priceText.setVisibility(View.VISIBLE);
            }

            outer.emptyView.setVisibility(View.GONE);
        }

        super.onFinished();
    }
}
