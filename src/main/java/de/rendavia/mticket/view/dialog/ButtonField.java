/*
 * Shows the definition's label on a plain Button; tapping it sends the field name as an action to
 * the form's fragment through dispatchEvent. It stays clickable, as built with the one-argument
 * constructor.
 */
package de.rendavia.mticket.view.dialog;

import android.view.LayoutInflater;
import android.widget.Button;

import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.holder.FieldHolder;

/**
 * A server button: a tap passes its name as the action to the form's fragment. It has no value.
 */
public final class ButtonField extends BaseField {

    public ButtonField(FormField formField) {
        super(formField);
    }

    @Override
    protected FieldHolder createView(LayoutInflater inflater, FieldDefinition definition) {
        Button button = new Button(getContext());
        button.setText(definition.getLabel());
        return new FieldHolder(button);
    }

    @Override
    protected void onFieldClick(FieldHolder holder) {
        // Replaces the base click, so onBound is not called; the field name serves as the action.
        dispatchEvent(holder, getFieldDefinition().getName(), 0);
    }
}
