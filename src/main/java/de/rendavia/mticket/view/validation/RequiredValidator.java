/*
 * Lets optional fields pass and makes required ones pass only when isValidSelection(true) accepts
 * them.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.dialog.BaseField;
import de.rendavia.mticket.view.validator.FieldValidator;

/**
 * Fails when a required field has no value.
 */
public class RequiredValidator extends FieldValidator {

    public RequiredValidator(BaseField field, String message) {
        super(field, message);
    }

    @Override
    public boolean validate(BaseField field, boolean showErrors) {
        // The result does not depend on showErrors.
        return !field.isRequiredField() || field.isValidSelection(true);
    }
}
