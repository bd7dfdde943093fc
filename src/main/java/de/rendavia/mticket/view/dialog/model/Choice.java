/*
 * Holds one choice's key and display value and, when its field2 asks for extra text, the text
 * entered for it. getFullKey joins key and that text into the form value, and equality uses the
 * same two parts, so one key with different extra texts gives different choices.
 */
package de.rendavia.mticket.view.dialog.model;

import android.text.TextUtils;

/**
 * One choice of a choice field: key, display value and, where it asks for one, the extra text
 * (field2); the semester type is not kept. Its value in a form is "key" or "key|field2".
 */
public class Choice {
    private final String key;
    private final String value;
    private final Field2Details field2;
    /**
     * The only mutable state. It stays null until setField2Value is called, and while it is null
     * getFullKey returns the bare key.
     */
    private String field2Value;

    public Choice(String key) {
        // The key doubles as the display value.
        this(key, key);
    }

    public Choice(String key, String value) {
        this(key, value, null, 0);
    }

    public Choice(String key, String value, Field2Details field2, int semesterTypeId) {
        this.key = key;
        this.value = value;
        this.field2 = field2;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getFullKey() {
        // Key "A" with field2Value "x" gives "A|x", and with no field2Value it gives just "A".
        return field2Value != null ? key + "|" + field2Value : key;
    }

    /**
     * @return whether the choice asks for an extra text (it has a label or pattern for it)
     */
    public boolean hasField2() {
        // A field2 with only a hint or length does not count.
        return field2 != null && (field2.getLabel() != null || field2.getPattern() != null);
    }

    public Field2Details getField2() {
        return field2;
    }

    public String getField2Value() {
        return field2Value;
    }

    public void setField2Value(String field2Value) {
        this.field2Value = field2Value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Choice)) {
            return false;
        }
        Choice other = (Choice) o;
        // TextUtils.equals treats two nulls as equal. The display value and field2 details take no
        // part.
        return TextUtils.equals(key, other.key) && TextUtils.equals(field2Value, other.field2Value);
    }

    @Override
    public int hashCode() {
        // The hash comes from the key alone, which fits equals because equal choices always share
        // a key.
        return key != null ? key.hashCode() : 0;
    }
}
