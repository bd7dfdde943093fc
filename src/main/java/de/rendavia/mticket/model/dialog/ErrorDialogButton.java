/*
 * One button of a server error dialog; parameters values are typed Object, so readers must cast
 * each one.
 */
package de.rendavia.mticket.model.dialog;

import java.util.Map;

/**
 * {"title", "type" ("action" or "cancel"), "parameters" {"identifier"}}.
 */
public class ErrorDialogButton {

    private String title;
    private String type;
    private Map<String, Object> parameters;

    public CharSequence getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
