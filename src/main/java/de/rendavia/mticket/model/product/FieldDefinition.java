/*
 * One server form field, possibly with nested children, read through getters after parsing. params
 * is kept as a general JsonElement and narrowed on read, and findChild looks up a direct child by
 * name.
 */
package de.rendavia.mticket.model.product;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A server form field: {"type", "name", "label", "value", "params", "source" {"type"},
 * "children"}.
 */
public class FieldDefinition {

    private String type;
    private String name;
    private String label;
    private String value;
    // JsonElement: a stored ticket's line may hold JSON null here.
    private JsonElement params;
    private FieldSource source;
    private List<FieldDefinition> children;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public JsonObject getParams() {
        // JSON null, a primitive or an array all yield null, so callers only ever get an object or
        // null.
        return params instanceof JsonObject ? (JsonObject) params : null;
    }

    public FieldSource getSource() {
        return source;
    }

    public List<FieldDefinition> getChildren() {
        return children;
    }

    /**
     * @return the child field of that name, or null
     */
    public FieldDefinition findChild(String name) {
        // Searches direct children only and returns the first match in list order; name must not
        // be null, since name.equals would throw NullPointerException.
        if (children != null) {
            for (FieldDefinition child : children) {
                if (name.equals(child.name)) {
                    return child;
                }
            }
        }
        return null;
    }
}
