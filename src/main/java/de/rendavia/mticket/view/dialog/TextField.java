/*
 * Single-line text input whose EditText is masked when the field type is "password".
 */
package de.rendavia.mticket.view.dialog;

import android.text.InputType;

import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.edittext.EditTextInput;

/**
 * A text input; hidden characters for type "password".
 */
public final class TextField extends EditFieldBase {

    public TextField(FormField formField) {
        super(formField);
    }

    @Override
    public EditTextInput createEditText() {
        EditTextInput editText = new EditTextInput(getContext());
        // Only the exact type "password" adds the password variation, which hides typed
        // characters; every other type gets plain text input.
        editText.setInputMode("password".equals(getType())
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        return editText;
    }
}
