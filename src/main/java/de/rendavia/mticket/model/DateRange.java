/*
 * Immutable pair of Calendar bounds with an inclusive containment test.
 */
package de.rendavia.mticket.model;

import java.util.Calendar;

/**
 * A closed range of time from start to end.
 */
public class DateRange {

    private final Calendar start;
    private final Calendar end;

    public DateRange(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
    }

    public boolean contains(long millis) {
        // Both ends are inclusive: with start at 1000 ms and end at 2000 ms, 1000 and 2000 are
        // contained but 2001 is not. Only the instant is compared, not the time zone.
        return start.getTimeInMillis() <= millis && millis <= end.getTimeInMillis();
    }

    public boolean contains(Calendar calendar) {
        return contains(calendar.getTimeInMillis());
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }
}
