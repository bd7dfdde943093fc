/*
 * An EditText that serves as a form field's input, reading and writing its content as a plain
 * string through InputHandler.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.widget.EditText;

import de.rendavia.mticket.view.dialog.InputHandler;

/**
 * The text input of an edit field.
 */
public class EditTextInput extends EditText implements InputHandler {

    public EditTextInput(Context context) {
        super(context);
    }

    /**
     * @param mode an {@link android.text.InputType} (2 = numbers)
     */
    public void setInputMode(int mode) {
        setInputType(mode);
    }

    @Override
    public String getValue() {
        return getText().toString();
    }

    @Override
    public void setValue(String value) {
        // A null value is compared as "", and the text is only set when it differs. Repeating the
        // same value therefore never re-runs setText, which would fire text watchers and move the
        // cursor again.
        if (!getValue().equals(value == null ? "" : value)) {
            setText(value);
        }
    }
}
