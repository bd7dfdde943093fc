/*
 * Read-only header options of a template: a hidden flag, extra validity days, and the raw security
 * settings.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * {"hidden", "validityDays", "securitySettings" (set-up of the security dots)}.
 */
public class HeaderSettings {

    private boolean hidden;
    private int validityDays;
    // JsonElement: a stored template may hold JSON null here, which a JsonObject field refuses.
    private JsonElement securitySettings;

    public boolean isHidden() {
        return hidden;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public JsonObject getSecuritySettings() {
        // Anything other than a JSON object, including JSON null, a missing value or an array,
        // comes back as null, so callers need only a null check.
        return securitySettings instanceof JsonObject ? (JsonObject) securitySettings : null;
    }
}
