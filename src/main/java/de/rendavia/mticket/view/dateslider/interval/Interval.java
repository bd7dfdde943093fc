/*
 * Holds the state of one date picker mode: the shown date, the chosen date, a base time and marked
 * days. It builds a small view with the date text and -, + and OK buttons. Subclasses supply the
 * step, the format and optionally the alignment, and updateUi, move and select combine them with
 * the slider's range and weekday blacklist. getCurrent and getSelection return the stored objects,
 * not copies, so a caller's changes alter this state. createView must run before show updates
 * anything, and attachDialog before formatTitle or OK is used.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.view.dateslider.DateSlider;
import de.rendavia.mticket.view.dateslider.TitleProvider;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The picker of one interval type: the current date is moved in the type's steps with - and +
 * within the slider's range, over blacklisted weekdays, and chosen with OK. Every Calendar given
 * in is copied.
 */
public abstract class Interval {

    protected final DateSlider slider;
    /**
     * Hour of day that subclasses use in align; 0 until setDefaultTime.
     */
    private int defaultTime;
    /**
     * Start time in milliseconds when there is neither a current date nor a selection; 0 until
     * updateTime.
     */
    private long baseTime;
    /**
     * The date shown in the view; null means nothing can be chosen, and the - and + buttons are
     * disabled.
     */
    private Calendar current;
    /**
     * The last chosen date; updateUi starts from it when current is null.
     */
    private Calendar selection;
    /**
     * Days shown in bold; start and end marks go into this one list and have the same effect.
     */
    private final List<Calendar> marks = new ArrayList<>();
    /**
     * Set by attachDialog; formatTitle takes its context from it and the OK button dismisses it.
     */
    private Dialog dialog;
    /**
     * Created in createView; while it is null, show does nothing.
     */
    private TextView valueView;
    private Button minusButton;
    private Button plusButton;

    protected Interval(DateSlider slider) {
        this.slider = slider;
    }

    /**
     * Moves the calendar by one step of this type in the direction (1 or -1).
     */
    protected abstract void step(Calendar calendar, int direction);

    public abstract String format(Context context, Date date);

    /**
     * Moves a start date onto this type's grid; the default keeps it.
     */
    protected void align(Calendar calendar) {
    }

    public boolean isRange() {
        return false;
    }

    /**
     * @param hour the hour of day of a chosen day
     */
    public final void setDefaultTime(int hour) {
        defaultTime = hour;
    }

    protected final int getDefaultTime() {
        return defaultTime;
    }

    /**
     * Marks the first day of a selectable span.
     */
    public final void markStart(Calendar calendar) {
        marks.add(copy(calendar));
    }

    /**
     * Marks the last day of a selectable span.
     */
    public final void markEnd(Calendar calendar) {
        marks.add(copy(calendar));
    }

    /**
     * @param calendar the shown date; null when nothing can be chosen
     */
    public final void setCurrent(Calendar calendar) {
        current = copy(calendar);
        show();
    }

    public final Calendar getCurrent() {
        return current;
    }

    public final void updateTime(long millis) {
        // Only stored; it takes effect the next time updateUi computes a start with no current
        // date and no selection.
        baseTime = millis;
    }

    /**
     * Shows the current date; without one it starts at the selection, else at the base time, on
     * this type's grid, inside the slider's range and on an allowed weekday.
     */
    public final void updateUi() {
        if (current == null) {
            // copy returns null for a null selection, which leads into the base-time branch.
            Calendar start = copy(selection);
            if (start == null) {
                start = Calendar.getInstance();
                start.setTimeInMillis(baseTime);
            }
            // Aligned before the range check so the grid point, not the raw time, is compared;
            // e.g. a day interval moves 14:37 to the default hour first.
            align(start);
            // The start is clamped to the slider's min or max calendar according to the sign of
            // compareToRange.
            if (slider.compareToRange(start) < 0) {
                start = copy(slider.getMinCalendar());
            } else if (slider.compareToRange(start) > 0) {
                start = copy(slider.getMaxCalendar());
            }
            // If stepping forward over blacklisted weekdays leaves the range, the minimum calendar
            // is used as it is, even when its own weekday is blacklisted.
            current = skipBlacklisted(start, 1) ? start : copy(slider.getMinCalendar());
        }
        show();
    }

    /**
     * Starts over from the selection or the base time.
     */
    public final void refresh() {
        // Clearing current is what makes updateUi compute a fresh start.
        current = null;
        updateUi();
    }

    public final void attachDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public final Dialog getDialog() {
        return dialog;
    }

    public final CharSequence formatTitle(Calendar calendar) {
        TitleProvider provider = slider.getTitleProvider();
        // A null calendar gives only the provider's title followed by a space, or an empty string
        // without a provider.
        String date = calendar != null ? format(dialog.getContext(), calendar.getTime()) : "";
        return provider != null ? provider.getTitle() + " " + date : date;
    }

    /**
     * Chooses the date and tells the slider's listener.
     */
    public final void select(Calendar calendar) {
        selection = copy(calendar);
        // setCurrent also refreshes the view and the title.
        setCurrent(calendar);
        // The slider gets its own clone, so changing it affects neither selection nor current.
        slider.notifyDateChanged(copy(calendar));
    }

    public final boolean hasSelection() {
        return selection != null;
    }

    public final Calendar getSelection() {
        return selection;
    }

    public final void setSelection(Calendar calendar) {
        selection = copy(calendar);
    }

    public final View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setTextSize(20);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        ButtonListener listener = new ButtonListener();
        minusButton = button(context, "-", listener, buttons);
        plusButton = button(context, "+", listener, buttons);
        // The third button is kept in no field; ButtonListener treats any click not from - or + as
        // OK.
        button(context, context.getString(R.string.dialog_set), listener, buttons);
        layout.addView(valueView);
        layout.addView(buttons);
        // Fills the new views at once with the current state.
        show();
        return layout;
    }

    private static Button button(Context context, String text, ButtonListener listener, LinearLayout parent) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    /**
     * One step in the direction; stays when the step leaves the range.
     */
    final void move(int direction) {
        if (current != null) {
            Calendar next = copy(current);
            // step works on the clone, so current changes only if the move is accepted.
            step(next, direction);
            // An unchanged time means the type does not step, as with InstantInterval, and the
            // press is ignored; a step out of the range or onto nothing but blacklisted days also
            // leaves current as it was.
            if (next.getTimeInMillis() != current.getTimeInMillis() && skipBlacklisted(next, direction)) {
                setCurrent(next);
            }
        }
    }

    /**
     * Steps over blacklisted weekdays.
     *
     * @return whether the calendar ends inside the range
     */
    private boolean skipBlacklisted(Calendar calendar, int direction) {
        // Holds the previous time so the loop ends if step leaves the calendar unchanged, which
        // would otherwise repeat forever.
        long before = Long.MIN_VALUE;
        // Goes on while in range, on a blacklisted weekday and still moving; e.g. with Saturday
        // and Sunday blacklisted and direction 1, a Saturday steps to Sunday and then to Monday.
        while (slider.compareToRange(calendar) == 0
                && slider.isWeekdayBlacklisted(calendar.get(Calendar.DAY_OF_WEEK))
                && calendar.getTimeInMillis() != before) {
            before = calendar.getTimeInMillis();
            step(calendar, direction);
        }
        // Checked again after the loop, because the loop also ends when a step leaves the range or
        // stops moving.
        return slider.compareToRange(calendar) == 0 && !slider.isWeekdayBlacklisted(calendar.get(Calendar.DAY_OF_WEEK));
    }

    private void show() {
        if (valueView == null) {
            return;
        }
        Context context = valueView.getContext();
        // Without a current date a fixed resource string is shown instead.
        valueView.setText(current != null ? format(context, current.getTime()) : context.getString(R.string.dateslider_none));
        valueView.setTypeface(isMarked(current) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // OK stays enabled; without a current date its click does nothing.
        minusButton.setEnabled(current != null);
        plusButton.setEnabled(current != null);
        // The slider's title is updated only once a dialog is attached.
        if (dialog != null) {
            slider.updateTitle();
        }
    }

    private boolean isMarked(Calendar calendar) {
        for (Calendar mark : marks) {
            // Matches on year and day of year only, so a mark counts for any time on the same
            // calendar day.
            if (calendar != null && mark.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && mark.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                return true;
            }
        }
        return false;
    }

    protected static String formatDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    protected static String formatDateTime(Context context, Date date) {
        // Both parts use the device's date and time formats taken from the context.
        return formatDate(context, date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * @return "from - to" of the dates
     */
    static String formatRange(Context context, Calendar from, Calendar to) {
        return formatDate(context, from.getTime()) + " - " + formatDate(context, to.getTime());
    }

    /**
     * @return the span from the date until the day before the date plus the amount of the field
     */
    protected static String formatSpan(Context context, Date date, int field, int amount) {
        Calendar from = Calendar.getInstance();
        from.setTime(date);
        Calendar to = copy(from);
        to.add(field, amount);
        // Subtracting one day makes the end inclusive; e.g. 1 March with MONTH and 1 gives 1 March
        // - 31 March.
        to.add(Calendar.DATE, -1);
        return formatRange(context, from, to);
    }

    protected static Calendar copy(Calendar calendar) {
        // clone gives an independent Calendar; null passes through so optional dates can be copied
        // without a check.
        return calendar != null ? (Calendar) calendar.clone() : null;
    }

    private final class ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Buttons are told apart by identity with the fields set in createView.
            if (view == minusButton) {
                move(-1);
            } else if (view == plusButton) {
                move(1);
            } else if (current != null) {
                // select clones current and tells the slider before the dialog is closed.
                select(current);
                dialog.dismiss();
            }
        }
    }
}
