/*
 * Gson model of the priced cart's summary form, pairing its field definitions with per-field error
 * messages.
 */
package de.rendavia.mticket.model.cartprice;

import de.rendavia.mticket.model.product.FieldDefinition;

import java.util.List;
import java.util.Map;

/**
 * The summary form of a priced cart: {"fields", "errors" (field name → message)}.
 */
public class CartForm {

    private List<FieldDefinition> fields;
    private Map<String, String> errors;

    public List<FieldDefinition> getFields() {
        return fields;
    }

    public boolean hasErrors() {
        // A null or empty error map both count as no errors.
        return errors != null && !errors.isEmpty();
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
