/*
 * Holds only the source type string, returned unchanged.
 */
package de.rendavia.mticket.model.product;

/**
 * Where a field's value comes from: {"type"} ("customer" for customer data).
 */
public class FieldSource {

    private String type;

    public String getType() {
        return type;
    }
}
