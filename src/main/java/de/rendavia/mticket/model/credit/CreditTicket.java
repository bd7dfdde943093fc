/*
 * Read-only view of a customer credit; getters expose the fields under display names such as title
 * and balance, typed as CharSequence.
 */
package de.rendavia.mticket.model.credit;

/**
 * A credit of the customer: {"productId", "name", "creditText" (the balance), "description"}.
 */
public class CreditTicket {

    private long productId;
    private String name;
    private String creditText;
    private String description;

    public long getProductId() {
        return productId;
    }

    public CharSequence getTitle() {
        return name;
    }

    public CharSequence getBalance() {
        return creditText;
    }

    public CharSequence getDescription() {
        return description;
    }
}
