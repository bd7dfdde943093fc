package de.rendavia.mticket.fragment.ticketlist;

public final class RowState
{
    public int iconRes;
    public CharSequence title;
}
