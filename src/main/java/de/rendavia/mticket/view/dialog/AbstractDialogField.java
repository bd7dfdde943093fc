package de.rendavia.mticket.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * Base class for {@link FormField}s which take their input through a {@link Dialog}.
 */
public abstract class AbstractDialogField extends BaseField implements DialogInterface.OnClickListener {
    public static final String TAG = AbstractDialogField.class.getSimpleName();

    /**
     * Built lazily by getDialog and kept until resetDialog clears it.
     */
    private Dialog dialog;
    private boolean listenersAttached = false;

    /**
     * Constructs a field.
     *
     * @param formField The field data.
     */
    public AbstractDialogField(FormField formField, byte bDefault) {
        super(formField, true);
    }

    public AbstractDialogField(FormField formField) {
        this(formField, (byte) 0);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    protected FieldViewHolder createView(LayoutInflater inflater,
                                         FieldDefinition field) {
        // inflate layout from predefined resource
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.rentero_layoutfield_default, getFieldLayout(), false);
        DefaultViewHolder holder = new DefaultViewHolder(view);

        // bind controls
        holder.setLabel(field.getLabel());

        return holder;
    }

    /**
     * Returns a dialog that can be used for this field.
     */
    public Dialog getDialog() {
        // If createDialog returns null, nothing is cached and the next call tries again.
        if (dialog == null) {
            dialog = createDialog();
        }
        return dialog;
    }

    /**
     * Resets dialog state.
     */
    public final void resetDialog() {
        // The next getDialog call builds a fresh dialog through createDialog, and showDialog
        // attaches the button listeners to it.
        dialog = null;
        listenersAttached = false;
    }

    /**
     * Launches the input dialog.
     */
    public void showDialog() {
        Dialog d = getDialog();
        if (d != null) {
            // Shown first because an AlertDialog creates its button views only in show(), so the
            // lookups below would find nothing before it.
            d.show();

            // reset error
            TextView errorView = (TextView) d.findViewById(R.id.dialog_error);
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }

            // Route the button clicks through onClick(), so that the dialog
            // stays open on a positive click while the input has an error.
            if (!listenersAttached) {
                // Set before the lookups, so missing buttons are not searched for again on later
                // shows.
                listenersAttached = true;

                Button btn = (Button) d.findViewById(android.R.id.button1);
                if (btn != null) {
                    // Replacing the button's listener bypasses the dialog's automatic dismiss, so
                    // onClick below decides whether to close.
                    btn.setOnClickListener(new DialogButtonListener(dialog, this,
                            DialogInterface.BUTTON_POSITIVE));
                }

                btn = (Button) d.findViewById(android.R.id.button2);
                if (btn != null) {
                    btn.setOnClickListener(new DialogButtonListener(dialog, this,
                            DialogInterface.BUTTON_NEGATIVE));
                }
            }
        } else {
            Logger.log(TAG, "showDialog: dialog == null");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // store the value on the positive button and on -5
        if (which == DialogInterface.BUTTON_POSITIVE || which == -5) {
            // Written back before hasError() is read below.
            setValue(getValue());
        }

        // A positive click with an error keeps the dialog open; negative, neutral and -5 always
        // close it.
        if (!hasError() || which == DialogInterface.BUTTON_NEGATIVE
                || which == DialogInterface.BUTTON_NEUTRAL || which == -5) {
            dialog.dismiss();

            if (which == -5) {
                onDialogFinished();
            }
        }
    }

    @Override
    protected void onBound(FieldViewHolder holder) {
        // The dialog opens each time the view is bound.
        showDialog();
    }

    public abstract Dialog createDialog();

    public abstract String getValue();
}
