/*
 * A form field with no view and no data. It writes nothing to the JSON payload, ignores clicks,
 * events, restored and display values, returns an empty value and reports itself as not required.
 * Only createEntry does any work: it wraps the given form value in a FieldEntry bound to this
 * field.
 */
package de.rendavia.mticket.view.dialog;

import android.view.LayoutInflater;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.form.FormValue;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.FieldEntry;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.holder.FieldHolder;

public final class EmptyField extends BaseField {
    public EmptyField(final FormField fieldKey) {
        super(fieldKey);
    }

    @Override
    protected final FieldHolder createView(final LayoutInflater inflater, final FieldDefinition fieldDefinition) {
        // No holder is built, because the field has nothing to show.
        return null;
    }

    @Override
    public final void fillJson(final JsonObject json, final boolean finished, final boolean payEndpoint) {
    }

    @Override
    protected final void onFieldClick(final FieldHolder fieldHolder) {
    }

    @Override
    public final FieldEntry createEntry(final FormValue formValue) {
        // The entry pairs the form value with this field, even though the field itself stores
        // nothing.
        return new FieldEntry(this, formValue);
    }

    @Override
    public final void restoreValue(final String value) {
    }

    @Override
    public final boolean isRequiredField() {
        // Reported as optional, to match the empty string that getValue always returns.
        return false;
    }

    @Override
    public final void setDisplayValue(final String s) {
    }

    @Override
    public final String getValue() {
        return "";
    }

    @Override
    protected final void dispatchEvent(final FieldHolder fieldHolder, final String s, final int n) {
    }
}
