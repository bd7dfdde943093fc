/*
 * A field whose value is read and restored as a string.
 */
package de.rendavia.mticket.view.dialog;

/**
 * A field whose value is kept as a string.
 */
public interface FieldValue {
    String getValue();

    void restoreValue(String value);
}
