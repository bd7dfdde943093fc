/*
 * Callback through which a field, or a form passing the report on, says that a field's value
 * changed.
 */
package de.rendavia.mticket.view;

/**
 * Told when the value of a form field changes.
 */
public interface FieldChangeListener {
    void onFieldChanged(FormField field);
}
