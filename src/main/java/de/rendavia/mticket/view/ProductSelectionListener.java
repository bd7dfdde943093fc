/*
 * Callback for a product choice; it receives null instead of a product when the selection is
 * removed.
 */
package de.rendavia.mticket.view;

import de.rendavia.mticket.model.product.BaseProduct;

public interface ProductSelectionListener {
    /**
     * @param product the chosen product, null when the selection was deleted
     */
    void onProductSelected(BaseProduct product);
}
