/*
 * Holds a category id and its product count; both are zero when their keys are missing.
 */
package de.rendavia.mticket.model.product;

/**
 * A product category: {"id", "productCount"}.
 */
public class ProductCategory {

    private int id;
    private int productCount;

    public int getId() {
        return id;
    }

    public int getProductCount() {
        return productCount;
    }
}
