/*
 * Sorts date ranges earliest start first, the opposite direction to EndComparator, which orders by
 * descending end.
 */
package de.rendavia.mticket.model.semester;

import de.rendavia.mticket.model.DateRange;

import java.util.Comparator;

/**
 * Orders ranges by ascending start.
 */
public class StartComparator implements Comparator<DateRange> {

    @Override
    public int compare(DateRange a, DateRange b) {
        return a.getStart().compareTo(b.getStart());
    }
}
