/*
 * Immutable event carrying an int type. FormField acts only on CHANGED and ignores every other
 * type.
 */
package de.rendavia.mticket.view;

/**
 * An event of a form field; type {@link #CHANGED} when its value changed.
 */
public class FieldEvent {
    public static final int CHANGED = 0;

    private final int type;

    public FieldEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
