package de.rendavia.mticket.model.form;

/**
 * A stored value of a form field.
 */
public class FormValue {
}
