/*
 * Dialog button handler that dismisses the activity's inspectionDialog, whichever button fired it;
 * both the dialog argument and the button index are ignored.
 */
package de.rendavia.mticket;

import android.content.DialogInterface;

final class DismissDialogClickListener
        implements DialogInterface.OnClickListener {
    final RenteroActivity activity;

    DismissDialogClickListener(RenteroActivity paramRenteroActivity) {
        activity = paramRenteroActivity;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        activity.inspectionDialog.dismiss();
    }
}
