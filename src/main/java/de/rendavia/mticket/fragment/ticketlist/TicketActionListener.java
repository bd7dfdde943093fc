/*
 * Builds and shows the action menu for one ticket row when its status icon area is tapped. The
 * only entry added is the "show ticket" item, and only for a loaded ticket. The dialog appears
 * only if that list ends up non-empty, titled with the ticket name and with a cancel button.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;

import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.DialogItem;
import de.rendavia.mticket.common.ListDialogBuilder;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;

/**
 * Shows the action dialog of a ticket when the status icon area of its row is clicked.
 */
final class TicketActionListener
        implements View.OnClickListener {
    /**
     * Fragment that supplies the dialog context, the label text and the host for the show-ticket
     * item.
     */
    final TicketBaseFragment fragment;
    /**
     * Ticket captured when the row was bound; a row rebinding replaces the whole listener rather
     * than this field.
     */
    final Ticket ticket;

    TicketActionListener(TicketBaseFragment fragment, Ticket ticket) {
        this.fragment = fragment;
        this.ticket = ticket;
    }

    public final void onClick(View view) {
        ArrayList<DialogItem> dialogItems = new ArrayList<>();

        if (this.ticket.isLoaded()) {
            dialogItems.add(new TicketDialogClickListener(this.fragment.getText(R.string.rentero_btn_show_ticket), this.ticket,
                    this.fragment));
        }

        BackendManager.getActiveBackend();
        Backend.isSeasonTicketAllowed();
        BackendManager.getActiveBackend();
        Backend.isTicketTransferAllowed();
        BackendManager.getActiveBackend();
        Backend.isTicketRefundAllowed();

        // An unloaded ticket leaves the list empty, so tapping its icon area shows nothing at all.
        if (dialogItems.size() > 0) {
            ListDialogBuilder.build(this.fragment.getContext(), dialogItems).setNegativeButton(R.string.dialog_cancel, null).setTitle(this.ticket.getName()).show();
        }
    }
}
