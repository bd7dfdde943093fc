/*
 * Base Gson model for pages to open, shared by BrowserData and PaymentAction. The url and the
 * undecoded parameters object have no setters, so only Gson fills them.
 */
package de.rendavia.mticket.model;

import com.google.gson.JsonObject;

/**
 * A page to open: {"url", "parameters"} (query parameter → "browser_done_url" or "session_id").
 */
public class UrlAction {

    private String url;
    private JsonObject parameters;

    public String getUrl() {
        return url;
    }

    public JsonObject getParameters() {
        return parameters;
    }
}
