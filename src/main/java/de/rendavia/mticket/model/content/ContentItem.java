/*
 * Abstract base of content list entries, holding the type key for subclasses and an optional
 * label.
 */
package de.rendavia.mticket.model.content;

import android.text.TextUtils;

/**
 * An entry of a content list: {"type", "label"}; ContentItemDeserializer picks the subclass.
 */
public abstract class ContentItem {

    protected String type;
    private String label;

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing or empty label both read as no
     * label.
     */
    public boolean hasLabel() {
        return !TextUtils.isEmpty(label);
    }

    public String getLabel() {
        return label;
    }
}
