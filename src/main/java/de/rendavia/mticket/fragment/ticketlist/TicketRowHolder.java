package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Views of one ticket row, made by TicketRowHelper.createViewHolder and stored as the row view's
 * tag.
 */
public final class TicketRowHolder
{
    public View root;
    public ViewGroup leftContainer;
    public TextView leftText;
    public View middleRow;
    public View badgeView;
    public TextView descriptionText;
    public ViewGroup rightContainer;
    public TextView rightText;
    public TextView priceText;
    public TextView dateText;
}
