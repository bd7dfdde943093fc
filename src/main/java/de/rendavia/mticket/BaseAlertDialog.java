/*
 * Shared base and helpers for alert dialogs. Subclasses may fill the title, message and
 * positive-button listener fields, which onCreate copies into the dialog. The static helpers
 * return AlertDialog builders whose neutral button carries the dialog_set label.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import de.rentero.mobile.android.wienerlinien.R;

public abstract class BaseAlertDialog extends AlertDialog implements DialogInterface.OnClickListener {
    @Deprecated
    protected CharSequence title;

    @Deprecated
    protected CharSequence message;

    @Deprecated
    protected DialogInterface.OnClickListener positiveListener;

    protected BaseAlertDialog(Context context) {
        super(context);
    }

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are applied before super.onCreate, so values assigned after construction but
        // before the dialog is first created are the ones shown.
        setTitle(title);
        setMessage(message);
        setButton(DialogInterface.BUTTON_POSITIVE,
                getContext().getText(R.string.dialog_set), positiveListener);
        super.onCreate(savedInstanceState);
    }

    @Deprecated
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no-op
    }

    public static Builder createNeutralBuilder(Context context) {
        return new Builder(context)
                .setNeutralButton(R.string.dialog_set, null);
    }

    /**
     * Keeps the dialog_set label but swaps in the given listener, replacing any neutral button set
     * earlier on the builder.
     */
    public static Builder withNeutralButton(Builder builder, DialogInterface.OnClickListener listener) {
        return builder.setNeutralButton(R.string.dialog_set, listener);
    }
}
