/*
 * Tells whether a checkout type is anonymous. Any other value, null included, counts as not
 * anonymous.
 */
package de.rendavia.mticket.purchase;

/**
 * The checkout types of a priced cart ("customer" or "anonymous").
 */
public final class PurchaseModes {

    private PurchaseModes() {
    }

    public static boolean isAnonymous(String checkoutType) {
        return "anonymous".equals(checkoutType);
    }
}
