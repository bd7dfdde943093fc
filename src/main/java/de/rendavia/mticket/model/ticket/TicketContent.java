/*
 * Read-only template content, filled only by deserialization. Every field is null when the JSON
 * lacks it, so callers must check headerSettings, header and images before use. Image components
 * refer to entries of images by key.
 */
package de.rendavia.mticket.model.ticket;

import java.util.Map;

/**
 * Content of a ticket template: {"type" ("vdv", "ipsi", …), "currentWeek", "headerSettings",
 * "header", "images" (name → Base64 PNG or JPEG)}.
 */
public class TicketContent {

    private String type;
    private String currentWeek;
    private HeaderSettings headerSettings;
    private TicketHeader header;
    private Map<String, String> images;

    public String getType() {
        return type;
    }

    public String getCurrentWeek() {
        return currentWeek;
    }

    public HeaderSettings getHeaderSettings() {
        return headerSettings;
    }

    /**
     * The header as the template gives it; TicketHeaderParser fills in the ticket's values.
     */
    public TicketHeader getHeader() {
        return header;
    }

    public Map<String, String> getImages() {
        return images;
    }
}
