/*
 * Gson model of the next step in adding a payment. It adds type, label and an undecoded tracking
 * object to the inherited url and parameters.
 */
package de.rendavia.mticket.model;

import com.google.gson.JsonObject;

/**
 * Next step of adding a payment: a page with {"type" ("browser" or in the app), "label",
 * "tracking"}.
 */
public class PaymentAction extends UrlAction {

    private String type;
    private String label;
    private JsonObject tracking;

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public JsonObject getTracking() {
        return tracking;
    }
}
