/*
 * Holds one block's field list, which may be null; BaseProduct.getFields skips null lists.
 */
package de.rendavia.mticket.model.product;

import java.util.List;

/**
 * A block of form fields: {"fields"}.
 */
public class ProductGroup {

    private List<FieldDefinition> fields;

    public List<FieldDefinition> getFields() {
        return fields;
    }
}
