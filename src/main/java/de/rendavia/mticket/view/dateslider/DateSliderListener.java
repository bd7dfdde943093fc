/*
 * Callback receiving a chosen date as a Calendar.
 */
package de.rendavia.mticket.view.dateslider;

import java.util.Calendar;

/**
 * Told when a date was chosen.
 */
public interface DateSliderListener {
    void onDateChanged(Calendar date);
}
