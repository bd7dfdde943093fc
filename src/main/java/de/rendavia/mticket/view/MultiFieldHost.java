/*
 * Contract for a field that hosts a ProductGroupController; the controller reports validation
 * results to it through onValidated.
 */
package de.rendavia.mticket.view;

import de.rendavia.mticket.model.form.FormItem;

/**
 * The field that embeds a {@link ProductGroupController}.
 */
public interface MultiFieldHost {
    FormLayout getView();

    int getProductId();

    void addItem(FormItem item);

    void onValidated(ValidationResult result);
}
