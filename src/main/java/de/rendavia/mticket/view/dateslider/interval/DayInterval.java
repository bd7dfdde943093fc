/*
 * Steps in whole days and aligns a start date to the default hour of its day, with minutes,
 * seconds and milliseconds cleared; dates are shown without time.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.DateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * A day ("Tag"), starting at the default time.
 */
public class DayInterval extends Interval {

    public DayInterval(DateSlider slider) {
        super(slider);
    }

    @Override
    protected void step(Calendar calendar, int direction) {
        // Calendar.DATE rolls over into months and years, e.g. 31 January plus 1 gives 1 February.
        calendar.add(Calendar.DATE, direction);
    }

    @Override
    protected void align(Calendar calendar) {
        // Keeps the date and sets the time, e.g. 14:37:12 becomes 8:00:00.000 when the default
        // time is 8.
        calendar.set(Calendar.HOUR_OF_DAY, getDefaultTime());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public String format(Context context, Date date) {
        return formatDate(context, date);
    }
}
