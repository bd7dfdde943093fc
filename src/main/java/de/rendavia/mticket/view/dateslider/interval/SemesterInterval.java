/*
 * Moves the date slider between the start dates of the slider's semester tickets instead of fixed
 * units, and labels a date with the whole range of the semester that contains it.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.model.DateRange;
import de.rendavia.mticket.model.semester.SemesterTicket;
import de.rendavia.mticket.view.dateslider.DateSlider;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A semester ("semester"): steps go from the start of one semester period to the next.
 */
public class SemesterInterval extends Interval {

    public SemesterInterval(DateSlider slider) {
        super(slider);
    }

    @Override
    protected void step(Calendar calendar, int direction) {
        // Scans forward from the first ticket or backward from the last and takes the first start
        // strictly after (or before) the current time, which is the adjacent semester only if the
        // list is ordered by start. Example: starts 1 March and 1 October, current 10 May: forward
        // gives 1 October, back gives 1 March. With no such start, or an empty list, the calendar
        // stays unchanged.
        List<SemesterTicket> tickets = slider.getSemesterTickets();
        for (int i = direction > 0 ? 0 : tickets.size() - 1; i >= 0 && i < tickets.size(); i += direction) {
            Calendar start = tickets.get(i).getRange().getStart();
            if (direction > 0 ? start.after(calendar) : start.before(calendar)) {
                calendar.setTimeInMillis(start.getTimeInMillis());
                return;
            }
        }
    }

    @Override
    public boolean isRange() {
        return true;
    }

    @Override
    public String format(Context context, Date date) {
        for (SemesterTicket ticket : slider.getSemesterTickets()) {
            DateRange range = ticket.getRange();
            // The first ticket whose range holds the date wins; a date outside every semester
            // falls back to a plain date.
            if (range.contains(date.getTime())) {
                return formatRange(context, range.getStart(), range.getEnd());
            }
        }
        return formatDate(context, date);
    }
}
