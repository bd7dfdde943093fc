/*
 * Opens the ticket list after a purchase dialog. A stored intent keyed by the active backend id is
 * started first. If there is none or it fails to start, the listener goes back when the ticket
 * list is the target fragment, and otherwise shows a new one.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.bootstrap.RenteroLibrary;

final class TicketListClickListener implements DialogInterface.OnClickListener {
    final ProductFragment outer;
    TicketListClickListener(ProductFragment productFragment) {
        outer = productFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        // getActiveBackend throws IllegalStateException if BackendManager has not been
        // initialized.
        Intent intent = RenteroLibrary.getStoredIntent(
                "de.rendavia.mticket.RenteroLibrary.TICKETLIST." + BackendManager.getActiveBackend()
                        .getBackendId());
        if (intent == null || !outer.startActivityFromIntent(intent)) {
            // Popping returns to the existing ticket list instead of stacking a second one.
            if (outer.getTargetFragment() instanceof TicketListPagerFragment) {
                outer.getEosFragmentManager().popBackStack();
            } else {
                outer.getEosFragmentManager().showFragment(new TicketListPagerFragment(), new Bundle(),
                        TicketListPagerFragment.TAG);
            }
        }
    }
}
