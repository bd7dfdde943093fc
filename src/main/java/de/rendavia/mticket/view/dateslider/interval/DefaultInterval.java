/*
 * Steps in whole days without aligning, so the time of day of the start date is kept and shown
 * along with the date.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.DateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * The picker without limits (device clock), in steps of a day.
 */
public class DefaultInterval extends Interval {

    public DefaultInterval(DateSlider slider) {
        super(slider);
    }

    @Override
    protected void step(Calendar calendar, int direction) {
        // Day steps keep the hour and minute of the starting point.
        calendar.add(Calendar.DATE, direction);
    }

    @Override
    public String format(Context context, Date date) {
        return formatDateTime(context, date);
    }
}
