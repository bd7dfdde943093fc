/*
 * Swapping the operands of compareTo reverses the natural order, so the latest end sorts first.
 */
package de.rendavia.mticket.model.semester;

import de.rendavia.mticket.model.DateRange;

import java.util.Comparator;

/**
 * Orders ranges by descending end, for a sweep backwards in time.
 */
public class EndComparator implements Comparator<DateRange> {

    @Override
    public int compare(DateRange a, DateRange b) {
        return b.getEnd().compareTo(a.getEnd());
    }
}
