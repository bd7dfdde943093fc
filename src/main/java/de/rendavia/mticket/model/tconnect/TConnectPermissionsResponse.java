/*
 * Read-only holder of the customer's connected-service form blocks, filled only by
 * deserialization. blocks is null when the response omits it.
 */
package de.rendavia.mticket.model.tconnect;

import de.rendavia.mticket.model.product.ProductGroup;

import java.util.List;

/**
 * The connected services of the customer: {"blocks"} (form blocks).
 */
public class TConnectPermissionsResponse {

    private List<ProductGroup> blocks;

    public List<ProductGroup> getBlocks() {
        return blocks;
    }
}
