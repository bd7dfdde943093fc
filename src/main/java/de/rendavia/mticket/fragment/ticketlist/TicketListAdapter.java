/*
 * Adapter for ticket rows. It inflates the ticket row layout, keeps a TicketRowHolder in the view
 * tag and hands binding to TicketRowHelper together with the owning fragment. Every row reports
 * itself enabled.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.List;

public class TicketListAdapter extends ArrayAdapter<Ticket>
{
    private static final String TAG = TicketListAdapter.class.getSimpleName();

    private int layoutRes;
    private TicketBaseFragment fragment;

    /**
     * Creates the adapter for the given tickets
     */
    public TicketListAdapter(TicketBaseFragment fragment, List<Ticket> objects)
    {
        // The layout given to the base class is the same one getView inflates itself, so both
        // refer to one row layout.
        super(fragment.getContext(), R.layout.fragment_ticketlist_row, objects);

        // set up
        this.fragment = fragment;
        this.layoutRes = R.layout.fragment_ticketlist_row;
    }

    /**
     * Creates or reuses the row view and fills it with the ticket
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // get ticket
        Ticket ticket = getItem(position);

        // check if row view already exists
        TicketRowHolder row;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutRes, parent, false);
            // The holder from TicketRowHelper is stored as the tag, so recycled views skip the
            // view lookup.
            row = TicketRowHelper.createViewHolder(convertView);

            convertView.setTag(row);
        }
        else {
            row = (TicketRowHolder) convertView.getTag();
        }

        // fill row
        if (ticket != null && row != null) {
            // A null ticket, or a recycled view without a holder tag, is returned unbound and
            // keeps whatever content it had.
            TicketRowHelper.bindTicket(fragment, row, ticket);
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }
}
