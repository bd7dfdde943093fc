/*
 * Negative button of the backend-change confirmation, which only dismisses that dialog and leaves
 * the active backend unchanged.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

final class BackendCancelListener implements DialogInterface.OnClickListener {
    final BackendChoiceListener parent;

    BackendCancelListener(BackendChoiceListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
