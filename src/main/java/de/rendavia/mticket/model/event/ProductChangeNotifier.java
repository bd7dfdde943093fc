/*
 * Contract for a product-choosing field: listeners subscribe for changes, and callers read the
 * chosen product's sub-form and selected id.
 */
package de.rendavia.mticket.model.event;

import de.rendavia.mticket.view.FormLayout;

/**
 * A field that chooses a product and holds the chosen product's sub-form.
 */
public interface ProductChangeNotifier {
    /**
     * @return false if the listener is null or already added
     */
    boolean addListener(ProductChangeListener listener);

    /**
     * @return the chosen product's form, null when none is chosen
     */
    FormLayout getSubproductState();

    int getSelectedId();
}
