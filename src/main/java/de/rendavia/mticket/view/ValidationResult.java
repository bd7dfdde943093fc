/*
 * Wraps an int result code without change; the constructor takes any int, so the code is not
 * limited to VALID or INVALID.
 */
package de.rendavia.mticket.view;

/**
 * Outcome of validating a sub-form: {@link #VALID} or {@link #INVALID}.
 */
public class ValidationResult {
    public static final int VALID = 0;
    public static final int INVALID = 1;

    private final int code;

    public ValidationResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
