/*
 * Handles a dialog's OK by dismissing the dialog and finishing the activity that showed it.
 * onClick is final, so subclasses only add a different type and share this behaviour.
 */
package de.rendavia.mticket.ticket;

import android.content.DialogInterface;

/**
 * OK of the "signature invalid" dialog: closes the ticket screen.
 */
class SignatureInvalidClickListener implements DialogInterface.OnClickListener {
    final RenteroTicketActivity activity;

    SignatureInvalidClickListener(RenteroTicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
