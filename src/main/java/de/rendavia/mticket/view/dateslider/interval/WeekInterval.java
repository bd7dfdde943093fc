/*
 * Steps the date slider seven days at a time and labels each position as a span of seven days from
 * the chosen day.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.DateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * A week ("Woche") from the chosen day.
 */
public class WeekInterval extends Interval {

    public WeekInterval(DateSlider slider) {
        super(slider);
    }

    @Override
    protected void step(Calendar calendar, int direction) {
        // Adding DATE keeps the weekday and crosses month and year ends, e.g. 28 December plus 7
        // days is 4 January.
        calendar.add(Calendar.DATE, 7 * direction);
    }

    @Override
    public boolean isRange() {
        return true;
    }

    @Override
    public String format(Context context, Date date) {
        return formatSpan(context, date, Calendar.DATE, 7);
    }
}
