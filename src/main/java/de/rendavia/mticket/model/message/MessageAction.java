/*
 * One message button holding type, label, target and value strings; type and label have setters so
 * code can build or relabel an action, while target and value are only read.
 */
package de.rendavia.mticket.model.message;

/**
 * A button of a message: {"type" ("web", "store", "never-show-again", "cancel"), "label",
 * "target", "value"}.
 */
public class MessageAction {

    private String type;
    private String label;
    private String target;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTarget() {
        return target;
    }

    public String getValue() {
        return value;
    }
}
