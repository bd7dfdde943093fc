/*
 * Wraps a field's root view. Its setters do nothing, so callers may set a label, value or error on
 * any holder and only subclasses with matching views show them.
 */
package de.rendavia.mticket.view.holder;

import android.view.View;

/**
 * The view of a form field. Label, value and error are shown by holders that have views for them.
 */
public class FieldHolder {
    private final View view;

    public FieldHolder(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setLabel(CharSequence label) {
    }

    public void setValue(CharSequence value) {
    }

    /**
     * @param error the message, null to hide it
     */
    public void setError(CharSequence error) {
    }
}
