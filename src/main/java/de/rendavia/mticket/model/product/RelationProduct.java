/*
 * Carries the server's answer to an external-product lookup. It has no setters, so its fields come
 * only from deserialization, and product stays null when the response omits it.
 */
package de.rendavia.mticket.model.product;

import java.util.List;

/**
 * Response of the external product request: {"product" (may be absent), "fields", "productId",
 * "relation"}.
 */
public class RelationProduct {

    private BaseProduct product;
    private List<FieldDefinition> fields;
    private long productId;
    private Relation relation;

    public BaseProduct getProduct() {
        return product;
    }

    public List<FieldDefinition> getFields() {
        return fields;
    }

    public long getProductId() {
        return productId;
    }

    public Relation getRelation() {
        return relation;
    }
}
