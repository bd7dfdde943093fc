/*
 * Plain holder pairing a title with a color attribute value; it has no behavior.
 */
package de.rendavia.mticket.fragment.ticketlist;

public final class RowState
{
    public int colorAttr;
    public CharSequence title;
}
