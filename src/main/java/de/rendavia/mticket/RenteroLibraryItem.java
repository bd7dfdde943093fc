/*
 * A common view of a host product: its price and its currency, each with a has-check, and a cart
 * line built for a given catalogue product id.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.cart.CartProduct;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * A product handed over by a host app.
 */
public interface RenteroLibraryItem {

    /**
     * @return a cart line of the catalogue product with the host app's values
     */
    CartProduct getCartProduct(long productId);

    boolean hasPrice();

    BigDecimal getPrice();

    boolean hasCurrency();

    Currency getCurrency();
}
