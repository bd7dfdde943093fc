/*
 * Turns the stored begin and end dates into a DateRange of Calendars in the default time zone,
 * built afresh on each getRange call.
 */
package de.rendavia.mticket.model.semester;

import de.rendavia.mticket.model.DateRange;

import java.util.Calendar;
import java.util.Date;

/**
 * A semester period (row of table semester): {"type", "name", "begin", "end"}.
 */
public class SemesterTicket {

    private Date begin;
    private Date end;

    public DateRange getRange() {
        return new DateRange(toCalendar(begin), toCalendar(end));
    }

    /**
     * Each call returns a new Calendar, so callers may change it without touching the stored
     * dates.
     */
    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
