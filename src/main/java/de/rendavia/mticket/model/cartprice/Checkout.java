/*
 * Holds only the checkout type string, returned unchanged.
 */
package de.rendavia.mticket.model.cartprice;

/**
 * How the cart is checked out: {"type"}.
 */
public class Checkout {

    private String type;

    public String getType() {
        return type;
    }
}
