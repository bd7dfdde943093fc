package de.rendavia.mticket.model.event;

/**
 * Told when a product choice switches to another product.
 */
public interface ProductChangeListener {
    /**
     * @param productInfo the new product's info text
     */
    void onProductChanged(String productInfo);
}
