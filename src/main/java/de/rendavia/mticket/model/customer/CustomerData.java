/*
 * Wraps one customer JsonObject; the final field pins the reference, not the object's contents.
 */
package de.rendavia.mticket.model.customer;

import com.google.gson.JsonObject;

/**
 * The customer record of a response (field name → value), shown in the customer data form.
 */
public class CustomerData {

    private final JsonObject customer;

    public CustomerData(JsonObject customer) {
        this.customer = customer;
    }
}
