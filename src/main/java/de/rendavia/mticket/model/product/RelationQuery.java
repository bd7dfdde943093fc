/*
 * Write-only request body. The setters fill it before serialization, it has no getters, and any
 * field left unset stays null.
 */
package de.rendavia.mticket.model.product;

import java.util.Map;

/**
 * Body of the external product request: {"ref", "path", "customerFields" (name → value)}.
 */
public class RelationQuery {

    private String ref;
    private String path;
    private Map<String, String> customerFields;

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCustomerFields(Map<String, String> customerFields) {
        this.customerFields = customerFields;
    }
}
