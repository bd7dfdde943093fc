/*
 * Shows the owning DateSlider's interval view in a dialog. It keeps the interval's current date
 * across dialog recreation, and on each start it copies that date into the owner's currentCalendar
 * for applyCurrentCalendar.
 */
package de.rendavia.mticket.view.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import java.util.Calendar;

final class DateSliderDialog extends Dialog {
    final DateSlider owner;

    DateSliderDialog(DateSlider slider, Context context) {
        super(context);
        this.owner = slider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restores the date saved under "time" by onSaveInstanceState before the view is built, so
        // the view and the title show it.
        if (savedInstanceState != null) {
            final Calendar calendar = (Calendar) savedInstanceState.getSerializable("time");
            if (calendar != null) {
                owner.interval.setCurrent(calendar);
            }
        }

        setContentView(owner.interval.createView(getContext()));

        owner.updateTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A separate copy, so later moves of the interval's current date leave this snapshot
        // unchanged.
        owner.currentCalendar = Calendar.getInstance();
        owner.currentCalendar.setTimeInMillis(owner.interval.getCurrent().getTimeInMillis());
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        if (state == null) {
            state = new Bundle();
        }
        state.putSerializable("time", owner.interval.getCurrent());
        return state;
    }

}
