/*
 * Lets a field read and set the text of its input view.
 */
package de.rendavia.mticket.view.dialog;

/**
 * Gives and takes the text value of an input view.
 */
public interface InputHandler {
    String getValue();

    void setValue(String value);
}
