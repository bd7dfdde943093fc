/*
 * Steps the date slider in 15-minute steps, and align rounds a time up to the next quarter hour,
 * so positions land on :00, :15, :30 or :45; labels show date and time.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.DateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * A point in time on the quarter hour ("Zeitpunkt Viertel").
 */
public class QuarterInterval extends Interval {

    public QuarterInterval(DateSlider slider) {
        super(slider);
    }

    @Override
    protected void step(Calendar calendar, int direction) {
        calendar.add(Calendar.MINUTE, 15 * direction);
    }

    @Override
    protected void align(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Rounds up: minute 7 gives (15 - 7) % 15 = 8, so 10:07 becomes 10:15; minute 52 adds 8
        // and rolls into the next hour; minute 30 gives 15 % 15 = 0 and stays. Seconds are zeroed
        // first, so 10:00:40 stays 10:00.
        calendar.add(Calendar.MINUTE, (15 - calendar.get(Calendar.MINUTE) % 15) % 15);
    }

    @Override
    public String format(Context context, Date date) {
        return formatDateTime(context, date);
    }
}
