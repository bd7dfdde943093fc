/*
 * Handles a pick in the backend choice dialog. The clicked index selects a backend. A confirmation
 * dialog then opens only if that backend differs from the active one, and its buttons are wired to
 * the confirm and cancel listeners.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rentero.mobile.android.wienerlinien.R;

final class BackendChoiceListener implements DialogInterface.OnClickListener {
    final TicketListPagerFragment fragment;
    
    final RenteroActivity activity;
    
    BackendChoiceListener(TicketListPagerFragment ticketListFragment, RenteroActivity renteroActivity) {
        this.fragment = ticketListFragment;
        this.activity = renteroActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The position maps straight into getAllBackends(), so the choice dialog must list
        // backends in that same order.
        final Backend newBackend = BackendManager.getAllBackends().get(which);
        if (!newBackend.equals(BackendManager.getActiveBackend())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.backend);
            builder.setMessage(R.string.dialog_backend_change_confirm);
            // Not cancelable, so the user has to press Set or Cancel.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_set, new BackendConfirmListener(this, newBackend));
            builder.setNegativeButton(R.string.dialog_cancel, new BackendCancelListener(this));
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Runs in both cases, so choosing the active backend just closes the list.
        dialog.dismiss();
    }
}
