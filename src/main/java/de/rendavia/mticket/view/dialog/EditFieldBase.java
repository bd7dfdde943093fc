/*
 * Base of text inputs: a subclass supplies the EditText, which is placed into the default field
 * layout and also serves as the value source. The stored base value is only used before the view
 * exists.
 */
package de.rendavia.mticket.view.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;

import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.edittext.EditTextInput;
import de.rendavia.mticket.view.holder.FieldHolder;

/**
 * A text-input field: its value is the text of the EditText it shows, read through that input's
 * {@link InputHandler}; each edit is reported as a change.
 */
public abstract class EditFieldBase extends BaseField {

    private InputHandler input;

    public EditFieldBase(FormField formField) {
        // Not clickable through the base class, since the EditText takes its own taps and focus.
        super(formField, false);
    }

    public abstract EditTextInput createEditText();

    public InputHandler getInputHandler() {
        return input;
    }

    @Override
    protected FieldHolder createView(LayoutInflater inflater, FieldDefinition definition) {
        EditTextInput editText = createEditText();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit clears the shown error and reports a change.
                notifyChanged();
            }
        });
        // Kept as the InputHandler so getValue and setDisplayValue reach the text once the view is
        // built.
        input = editText;
        return createDefaultView(inflater, editText);
    }

    @Override
    public String getValue() {
        // Before createView the stored value is returned; afterwards the text in the input.
        return input != null ? input.getValue() : super.getValue();
    }

    @Override
    public void setDisplayValue(String value) {
        // The base stores the value and updates the holder, then the input gets the same text.
        super.setDisplayValue(value);
        if (input != null) {
            input.setValue(value);
        }
    }
}
