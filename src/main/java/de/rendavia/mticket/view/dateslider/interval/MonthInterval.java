/*
 * Steps the date slider by whole calendar months and marks each position as a span, so its label
 * covers one month starting at the chosen day.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.DateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * A month ("Monat") from the chosen day.
 */
public class MonthInterval extends Interval {

    public MonthInterval(DateSlider slider) {
        super(slider);
    }

    @Override
    protected void step(Calendar calendar, int direction) {
        // Calendar.add keeps the day of month where it can, so from 31 January one step forward
        // gives the last day of February.
        calendar.add(Calendar.MONTH, direction);
    }

    @Override
    public boolean isRange() {
        return true;
    }

    @Override
    public String format(Context context, Date date) {
        return formatSpan(context, date, Calendar.MONTH, 1);
    }
}
