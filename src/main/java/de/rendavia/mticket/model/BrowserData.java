/*
 * Gson model of a browser payment page. It adds type, message and postData to the url and
 * parameters inherited from UrlAction, and has no setters, so Gson alone fills it.
 */
package de.rendavia.mticket.model;

/**
 * A payment page of a buy: {"type" ("browser" = outside the app), "message", "postData"}.
 */
public class BrowserData extends UrlAction {

    private String type;
    private String message;
    private String postData;

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getPostData() {
        return postData;
    }
}
