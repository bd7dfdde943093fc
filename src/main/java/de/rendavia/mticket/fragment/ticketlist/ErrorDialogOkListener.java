package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

final class ErrorDialogOkListener implements DialogInterface.OnClickListener {
    final TicketListFragment3 fragment;

    ErrorDialogOkListener(TicketListFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Clearing the flag stops further failed syncs from showing this dialog again.
        fragment.purchaseInterrupted = false;
        dialog.dismiss();
    }
}
