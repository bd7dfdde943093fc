package de.rendavia.mticket.model.form;

/**
 * Identifies a field of a form.
 */
public interface FieldKey {
}
