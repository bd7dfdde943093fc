/*
 * Immutable limits and texts for a choice's extra text, all fixed at construction.
 * Choice.hasField2 counts an instance only when its label or pattern is present.
 */
package de.rendavia.mticket.view.dialog.model;

/**
 * The extra text that a choice asks for: maximum length (0 = any), label, hint and pattern
 * (a regular expression, null = any).
 */
public class Field2Details {
    private final int length;
    private final String label;
    private final String hint;
    private final String pattern;

    public Field2Details(int length, String label, String hint, String pattern) {
        this.length = length;
        this.label = label;
        this.hint = hint;
        this.pattern = pattern;
    }

    public int getLength() {
        return length;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public String getPattern() {
        return pattern;
    }
}
