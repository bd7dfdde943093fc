/*
 * Starts the purchase again from a fresh cart product.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;

import de.rendavia.mticket.model.cart.CartProduct;

/**
 * Goes on with the purchase step fixed at construction; the clicked item index is ignored.
 */
final class QuantityClickListener implements DialogInterface.OnClickListener {
    final ProductFragment outer;
    final int cartStep;
    QuantityClickListener(ProductFragment productFragment, int cartStep) {
        outer = productFragment;
        this.cartStep = cartStep;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Needs a previous cart price response that holds the product under the fragment's guid;
        // the old cart entry is marked invalid first.
        outer.cartPriceResponse.getCart().getProduct(outer.guid).invalidate();
        CartProduct cartProduct = outer.buildCartProduct(false);
        // The new cart product is reset and invalidated before buyProduct, so no earlier state or
        // price is reused.
        cartProduct.reset();
        cartProduct.invalidate();

        outer.buyProduct(cartProduct, cartStep);
    }
}
