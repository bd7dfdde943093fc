/*
 * Sorts semesters earliest start first. Each comparison builds two fresh ranges, so a sort
 * allocates calendars on every compare.
 */
package de.rendavia.mticket.model.semester;

import java.util.Comparator;

/**
 * Orders semesters by the start of their range.
 */
public class SemesterTicketComparator implements Comparator<SemesterTicket> {

    @Override
    public int compare(SemesterTicket a, SemesterTicket b) {
        return a.getRange().getStart().compareTo(b.getRange().getStart());
    }
}
