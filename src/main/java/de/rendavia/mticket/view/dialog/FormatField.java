/*
 * The value is the selected key; a dialog titled with the field's label, whose list the subclass
 * adds in configureBuilder, lets the user pick one. The view shows the empty label until a key is
 * set, then what bindValue makes of it.
 */
package de.rendavia.mticket.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;

import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.holder.FieldViewHolder;

/**
 * A field whose value (a key) is picked from a list in an {@link AlertDialog}.
 */
public abstract class FormatField extends AbstractDialogField {

    private String selectedKey;

    public FormatField(FormField formField) {
        super(formField);
    }

    @Override
    protected FieldViewHolder createView(LayoutInflater inflater, FieldDefinition field) {
        FieldViewHolder holder = super.createView(inflater, field);
        // Binds null at once so a new field shows getEmptyLabel before any selection.
        bindValue(holder, null, 0);
        return holder;
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getFieldDefinition().getLabel());
        return configureBuilder(builder).create();
    }

    /**
     * Adds the list and buttons to the dialog.
     *
     * @return the builder
     */
    public abstract AlertDialog.Builder configureBuilder(AlertDialog.Builder builder);

    /**
     * Shows the value, or the empty label without one.
     *
     * @param keySelector 1 if the value is a key, to be shown by its display text
     */
    protected void bindValue(FieldViewHolder holder, String value, int keySelector) {
        // The base ignores keySelector and shows the value as given; a subclass can use it to turn
        // a key into its display text.
        holder.setValue(value != null ? value : getEmptyLabel());
    }

    public void setSelectedKey(String key) {
        selectedKey = key;
        // Without a view only the key is stored; the change is still reported.
        if (getHolder() != null) {
            bindValue((FieldViewHolder) getHolder(), key, 1);
        }
        notifyChanged();
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    @Override
    public String getValue() {
        // The key, not the shown text, is what fillParams and collectValues write.
        return getSelectedKey();
    }

    /**
     * Selects the key and shows its text.
     */
    @Override
    public void setValue(String value) {
        // setSelectedKey binds the key and reports the change; the second bind replaces the shown
        // text with getValueString, so a subclass's display text wins over the raw key.
        setSelectedKey(value);
        if (getHolder() != null) {
            bindValue((FieldViewHolder) getHolder(), getValueString(), 0);
        }
    }

    /**
     * @return the label shown while nothing is selected
     */
    protected String getEmptyLabel() {
        return "";
    }

    public String getParamName() {
        return getFieldDefinition().getName();
    }

    /**
     * @return the text of the selection, also its request parameter
     */
    protected String getValueString() {
        return getSelectedKey();
    }

    public void dismissDialog() {
        Dialog dialog = getDialog();
        // Does nothing while no dialog exists.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
