/*
 * Builds the field's AlertDialog once, titled with the field definition's label, and caches it;
 * subclasses add buttons and items through configureBuilder before it is created, and touching
 * outside does not cancel it.
 */
package de.rendavia.mticket.view.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.rendavia.mticket.view.FormField;

/**
 * Form field based on an {@link AlertDialog}.
 */
public abstract class AlertDialogField extends AbstractDialogField implements DialogInterface.OnClickListener {
    private static final String TAG = AlertDialogField.class.getSimpleName();
    private AlertDialog alertDialog;

    public AlertDialogField(FormField formField) {
        super(formField);
    }

    public final AlertDialog getAlertDialog() {
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getFieldDefinition().getLabel());

            // Runs only once, when the dialog is first built, after the title and before create.
            configureBuilder(builder);

            // create dialog from builder
            alertDialog = builder.create();

            // ignore clicks outside the dialog
            alertDialog.setCanceledOnTouchOutside(false);
        }

        return alertDialog;
    }

    /**
     * Replaces the base onClick, so clicks neither store the value nor dismiss the dialog unless a
     * subclass overrides this.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //DO NOTHING BY DEFAULT
    }

    protected abstract void configureBuilder(AlertDialog.Builder builder);
}
