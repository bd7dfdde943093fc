/*
 * Holds one product id, zero when the key is missing.
 */
package de.rendavia.mticket.model.product;

/**
 * A product the customer bought often: {"productId"}.
 */
public class BasePersonalTopSeller {

    private long productId;

    public long getProductId() {
        return productId;
    }
}
