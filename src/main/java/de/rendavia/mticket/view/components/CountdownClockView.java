/*
 * Counts down to validUntil, starting on attach and stopping once that time is reached.
 */
package de.rendavia.mticket.view.components;

import android.content.Context;

import de.rendavia.mticket.model.ticket.CountdownSecurityComponent;

/**
 * The remaining validity of the shown ticket, ticking from when it is attached until it reaches 0.
 */
public class CountdownClockView extends ClockTextView {

    private final long validUntil;

    public CountdownClockView(Context context, CountdownSecurityComponent component, long validUntil) {
        super(context, component);
        this.validUntil = validUntil;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts ticking at once; ClockTextView removes the pending tick on detach.
        run();
    }

    @Override
    final boolean update(long now) {
        show(validUntil - now);
        // When now equals validUntil it shows 0:00:00 and stops; past that time, show clamps the
        // negative value to 0.
        return validUntil > now;
    }
}
