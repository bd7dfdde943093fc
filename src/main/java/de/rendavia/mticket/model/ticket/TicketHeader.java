/*
 * Read-only layout of a ticket header with one component per area. Any area missing from the JSON
 * is null, and each may be any Component subclass, so callers check the concrete type.
 */
package de.rendavia.mticket.model.ticket;

/**
 * The five areas of a ticket header: {"background", "left", "right", "top", "bottom"}, each a
 * component.
 */
public class TicketHeader {

    private Component background;
    private Component left;
    private Component right;
    private Component top;
    private Component bottom;

    public Component getBackground() {
        return background;
    }

    public Component getLeft() {
        return left;
    }

    public Component getRight() {
        return right;
    }

    public Component getTop() {
        return top;
    }

    public Component getBottom() {
        return bottom;
    }
}
