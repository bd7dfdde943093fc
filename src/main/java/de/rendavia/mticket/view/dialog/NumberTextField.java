/*
 * An edit field whose text input uses the number input class. Every call to getInputHandler
 * creates a fresh EditTextInput.
 */
package de.rendavia.mticket.view.dialog;

import android.text.InputType;

import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.edittext.EditTextInput;

/**
 * Edit field for numbers (TYPE_CLASS_NUMBER). It matches NumberField except for its base class.
 */
public final class NumberTextField extends EditFieldBase {
    public NumberTextField(final FormField fieldKey) {
        super(fieldKey);
    }

    @Override
    public final EditTextInput createEditText() {
        final EditTextInput editTextInput = new EditTextInput(this.getContext());
        // No signed or decimal flags are added, only the plain number class.
        editTextInput.setInputMode(InputType.TYPE_CLASS_NUMBER);
        return editTextInput;
    }

    @Override
    public final InputHandler getInputHandler() {
        return this.createEditText();
    }
}
