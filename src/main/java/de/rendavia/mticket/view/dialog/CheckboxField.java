/*
 * Keeps its value in the CheckBox itself rather than in the stored base value: getValue reads the
 * check state and setDisplayValue sets it. Each toggle reports a change.
 */
package de.rendavia.mticket.view.dialog;

import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.holder.FieldHolder;

/**
 * A check box with the label as its text; value "1" when checked, else "0". Required means it
 * must be checked.
 */
public final class CheckboxField extends BaseField {

    private CheckBox checkBox;

    public CheckboxField(FormField formField) {
        // Not clickable through the base class, since the CheckBox toggles itself on tap.
        super(formField, false);
    }

    @Override
    protected FieldHolder createView(LayoutInflater inflater, FieldDefinition definition) {
        checkBox = new CheckBox(getContext());
        checkBox.setText(definition.getLabel());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                notifyChanged();
            }
        });
        return new FieldHolder(checkBox);
    }

    @Override
    public String getValue() {
        // Reads the view, so it must only be called after createView has made the box.
        return checkBox.isChecked() ? "1" : "0";
    }

    @Override
    public void setDisplayValue(String value) {
        // Only "1" or "true" check it; anything else, null included, unchecks. The base value is
        // not updated, and setChecked fires the change listener when the state flips, so a
        // setValue can report the change twice.
        checkBox.setChecked("1".equals(value) || "true".equals(value));
    }

    @Override
    public boolean isValidSelection(boolean required) {
        return !required || checkBox.isChecked();
    }
}
