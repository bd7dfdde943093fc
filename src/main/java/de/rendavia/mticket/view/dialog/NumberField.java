/*
 * An edit field whose text input uses the number input class. Each getInputHandler call builds a
 * new EditTextInput instead of returning a stored one.
 */
package de.rendavia.mticket.view.dialog;

import android.text.InputType;

import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.edittext.EditTextInput;

/**
 * Edit field for numbers (TYPE_CLASS_NUMBER). It matches NumberTextField except for its base class.
 */
public final class NumberField extends EditFieldBase {
    public NumberField(final FormField formField) {
        super(formField);
    }

    @Override
    public final EditTextInput createEditText() {
        final EditTextInput editTextInput = new EditTextInput(this.getContext());
        // Only the number class is set, with no signed or decimal flags.
        editTextInput.setInputMode(InputType.TYPE_CLASS_NUMBER);
        return editTextInput;
    }

    @Override
    public final InputHandler getInputHandler() {
        return this.createEditText();
    }
}
