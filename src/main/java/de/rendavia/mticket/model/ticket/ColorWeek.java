/*
 * Read-only value that ties a colour string to one week number of one year. No range checks are
 * made on either number.
 */
package de.rendavia.mticket.model.ticket;

/**
 * Colour of one calendar week: {"year", "week", "color"}.
 */
public class ColorWeek {

    private int year;
    private int week;
    private String color;

    public int getYear() {
        return year;
    }

    public int getWeek() {
        return week;
    }

    public String getColor() {
        return color;
    }
}
