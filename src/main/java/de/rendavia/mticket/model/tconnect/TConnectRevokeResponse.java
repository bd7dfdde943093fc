/*
 * Read-only holder for the result of revoking a connection: a message for the user and the form
 * blocks still left. Neither field has a setter, and each is null when absent.
 */
package de.rendavia.mticket.model.tconnect;

import de.rendavia.mticket.model.product.ProductGroup;

import java.util.List;

/**
 * Response of revoking a connection: {"message", "blocks"} (the remaining form blocks).
 */
public class TConnectRevokeResponse {

    private String message;
    private List<ProductGroup> blocks;

    public CharSequence getMessage() {
        return message;
    }

    public List<ProductGroup> getBlocks() {
        return blocks;
    }
}
