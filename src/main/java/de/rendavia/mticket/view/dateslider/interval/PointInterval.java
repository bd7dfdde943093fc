/*
 * Moves the date slider one hour per step and labels each position with its date and time.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.DateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * A point in time ("Zeitpunkt"), in steps of an hour.
 */
public class PointInterval extends Interval {

    public PointInterval(DateSlider slider) {
        super(slider);
    }

    @Override
    protected void step(Calendar calendar, int direction) {
        // A negative direction moves back; adding hours across midnight also changes the date.
        calendar.add(Calendar.HOUR_OF_DAY, direction);
    }

    @Override
    public String format(Context context, Date date) {
        return formatDateTime(context, date);
    }
}
