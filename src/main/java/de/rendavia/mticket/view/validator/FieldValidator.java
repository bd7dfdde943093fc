/*
 * Base for field rules. Subclasses implement validate, and the message, set at construction and
 * changeable through setMessage, is what callers show when validate returns false.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.dialog.BaseField;

/**
 * A rule that a field's value must meet, with the message shown when it does not.
 */
public abstract class FieldValidator {
    private String message;

    public FieldValidator(BaseField field, String message) {
        this.message = message;
    }

    /**
     * @param showErrors whether the result will be shown to the user
     */
    public abstract boolean validate(BaseField field, boolean showErrors);

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
