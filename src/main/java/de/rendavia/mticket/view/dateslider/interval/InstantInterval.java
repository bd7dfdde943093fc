/*
 * Defines an interval whose steps do nothing, so the shown date stays at its start and is shown
 * with its time.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.DateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * Valid immediately ("Sofort"): the base time, nothing to move.
 */
public class InstantInterval extends Interval {

    public InstantInterval(DateSlider slider) {
        super(slider);
    }

    @Override
    protected void step(Calendar calendar, int direction) {
    }

    @Override
    public String format(Context context, Date date) {
        return formatDateTime(context, date);
    }
}
