/*
 * OK button of a purchase dialog. It only dismisses the dialog and changes no fragment state.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

final class PurchaseDialogOkListener implements DialogInterface.OnClickListener {
    final TicketListPagerFragment fragment;

    PurchaseDialogOkListener(TicketListPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
