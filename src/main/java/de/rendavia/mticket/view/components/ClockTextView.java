/*
 * Shows a prefix plus an elapsed-time text, and posts itself again as a Runnable once a second
 * while the subclass's update returns true. Subclasses decide when ticking starts by calling run
 * or posting this; detaching removes the pending tick.
 */
package de.rendavia.mticket.view.components;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.model.ticket.TextComponent;

import java.util.Locale;

/**
 * A text clock of the ticket header: the component's text followed by a time (h:mm:ss), updated
 * every second at server time until {@link #update} says stop or the view is detached.
 */
abstract class ClockTextView extends TextView implements Runnable {

    private final String prefix;

    ClockTextView(Context context, TextComponent component) {
        super(context);
        // An empty or null text gives no prefix, so no leading space is shown.
        prefix = TextUtils.isEmpty(component.getText()) ? "" : component.getText() + " ";
    }

    /**
     * Shows the time for now.
     *
     * @return whether the clock goes on ticking
     */
    abstract boolean update(long now);

    final void show(long millis) {
        // Negative times show as 0:00:00 and hours are not wrapped; e.g. 90061000 ms gives
        // 25:01:01.
        long seconds = Math.max(millis, 0L) / 1000L;
        setText(prefix + String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L));
    }

    @Override
    public final void run() {
        if (update(ServerClock.getCurrentTimeMillis(getContext()))) {
            // The delay counts from this run, so ticks are not aligned to whole seconds.
            postDelayed(this, 1000L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending tick so no update runs after the view leaves the window; a later
        // attach has to start it again.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
