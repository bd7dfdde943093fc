/*
 * Public view references for one ticket row, filled by TicketRowHelper and stored as the row's tag
 * so TicketListAdapter can rebind recycled rows.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TicketRowHolder
{
    public View progressBar;
    public ViewGroup statusBackground;
    public TextView nameText;
    public View arrow;
    public View actionButton;
    public TextView numberText;
    public ViewGroup statusIconArea;
    public TextView validityText;
    public TextView descriptionText;
    public TextView statusText;
}
