/*
 * Content entry pointing to another product by numeric id, zero when the key is absent.
 */
package de.rendavia.mticket.model.content;

/**
 * Content item "subproduct": {"productId"}.
 */
public class SubProductItem extends ContentItem {

    private long productId;

    public long getProductId() {
        return productId;
    }
}
