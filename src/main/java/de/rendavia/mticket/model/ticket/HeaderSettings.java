package de.rendavia.mticket.model.ticket;

import com.google.gson.JsonObject;

/**
 * {"hidden", "validityDays", "securitySettings" (set-up of the security dots)}.
 */
public class HeaderSettings {

    private boolean hidden;
    private int validityDays;
    private JsonObject securitySettings;

    public boolean isHidden() {
        return hidden;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public JsonObject getSecuritySettings() {
        return securitySettings;
    }
}
