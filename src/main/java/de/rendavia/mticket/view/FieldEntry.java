/*
 * Pairs a field with the value it produced, in package-visible final fields set once by the
 * constructor.
 */
package de.rendavia.mticket.view;

import de.rendavia.mticket.model.form.FormValue;
import de.rendavia.mticket.view.dialog.BaseField;

/**
 * A form value taken by a field (an invalid field reports itself with a null value).
 */
public class FieldEntry {
    final BaseField field;
    final FormValue value;

    public FieldEntry(BaseField field, FormValue value) {
        this.field = field;
        this.value = value;
    }
}
