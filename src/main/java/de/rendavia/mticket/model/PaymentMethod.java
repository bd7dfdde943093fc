/*
 * Gson model holding only the method's id; there is no setter, so the id comes only from Gson.
 */
package de.rendavia.mticket.model;

/**
 * A payment made in the app: {"id"}; PaymentMethodDeserializer picks the subclass by "id".
 */
public class PaymentMethod {

    private String id;

    public String getId() {
        return id;
    }
}
