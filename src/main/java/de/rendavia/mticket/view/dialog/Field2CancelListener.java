/*
 * Closes the extra-text dialog of a choice without touching the choice's text or the current
 * selection.
 */
package de.rendavia.mticket.view.dialog;

import android.content.DialogInterface;

/**
 * Cancel of the extra-text dialog of a choice: closes it, the selection stays.
 */
final class Field2CancelListener implements DialogInterface.OnClickListener {
    Field2CancelListener(ChoiceField owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
