package de.rendavia.mticket.model.form;

/**
 * An item added to a form field.
 */
public class FormItem {
}
