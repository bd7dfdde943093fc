/*
 * OK button of an error dialog. It resets the fragment's purchaseInterrupted flag before
 * dismissing, so the flag clears once the user acknowledges the error.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

final class ErrorDialogOkListener implements DialogInterface.OnClickListener {
    final TicketListPagerFragment fragment;

    ErrorDialogOkListener(TicketListPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.purchaseInterrupted = false;
        dialog.dismiss();
    }
}
