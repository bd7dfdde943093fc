/*
 * Fills the views of one ticket-list row and works out when the list should refresh next.
 * createViewHolder looks up the row's child views once. bindTicket then writes name, number,
 * validity range, a status line, the description and the tap overlay into them, reading the
 * current server time for the status. getNextRefreshInterval uses the same day, hour and minute
 * thresholds as the countdown status text, so the list can redraw just as that text would change.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.common.StringFormatter;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.util.ViewUtils;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for populating the rows of the ticket list with data.
 */
public class TicketRowHelper {

    /** debug log */
    private static final String TAG = TicketRowHelper.class.getSimpleName();

    /**
     * Private constructor to avoid instantiation.
     */
    private TicketRowHelper() {

    }

    /**
     * Looks up every child view once so later binds of a recycled row can skip findViewById; the
     * row layout must contain all ten ids.
     */
    public static TicketRowHolder createViewHolder(View view) {
        final TicketRowHolder holder = new TicketRowHolder();

        holder.nameText = (TextView) view.findViewById(R.id.rentero_row_ticket_name);
        holder.validityText = (TextView) view.findViewById(R.id.rentero_row_ticket_validity);
        holder.numberText = (TextView) view.findViewById(R.id.rentero_row_ticket_nr);
        holder.descriptionText = (TextView) view.findViewById(R.id.rentero_row_ticket_desc);
        holder.statusText = (TextView) view.findViewById(R.id.rentero_row_ticket_status);
        holder.statusBackground = (ViewGroup) view.findViewById(R.id.rentero_row_ticket_status_background);
        holder.statusIconArea = (ViewGroup) view.findViewById(R.id.rentero_ticket_row_status_icon_area);
        holder.arrow = view.findViewById(R.id.rentero_row_ticket_arrow);
        holder.progressBar = view.findViewById(R.id.rentero_ticket_row_progressbar);
        holder.actionButton = view.findViewById(R.id.rentero_ticket_row_image_button);

        return holder;
    }

    /**
     * Overwrites every field and listener of the holder, so a recycled row keeps nothing from the
     * ticket it showed before.
     */
    public static void bindTicket(TicketBaseFragment fragment, TicketRowHolder holder,
                    Ticket ticket) {
        // Set ticket name
        holder.nameText.setText(ticket.getName());

        // Set ticket number

        String ticketNumber = ticket.getNumber();
        Context context = fragment.getContext();

        // The localized print label is appended only when it is non-empty, so a locale with an
        // empty string shows the bare ticket number.
        if (ticket.getDistribution() != null && ticket.getDistribution().equals("print")) {
            if (context.getResources().getString(R.string.ticket_distribution_print).length() > 0) {
                ticketNumber += " (" + context.getResources().getString(R.string.ticket_distribution_print) + ")";
            }
        }
        holder.numberText.setText(ticketNumber);

        // Set ticket validity
        context = fragment.getContext();
        String validity;

        // TextUtils.isGraphic is false for text made only of whitespace, so a blank server text
        // also falls back to the formatted start and end times.
        if (ticket.getValidityText() != null && TextUtils.isGraphic(ticket.getValidityText())) {
            validity = ticket.getValidityText() + " ";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ticket.getValidFrom());
            // Each of the five conversions needs its own argument, which is why the calendar is
            // passed five times; the result reads day.month.two-digit-year hour:minute.
            String validFrom = StringFormatter.format("%td.%tm.%ty %tH:%tM", calendar, calendar, calendar, calendar, calendar) + " ";
            calendar.setTimeInMillis(ticket.getValidUntil());
            String validUntil = StringFormatter.format("%td.%tm.%ty %tH:%tM", calendar, calendar, calendar, calendar, calendar) + " ";
            validity = String.format(context.getResources().getString(R.string.ticket_validity), validFrom, validUntil) + " ";
        }
        holder.validityText.setText(validity);

        // Set ticket state
        context = fragment.getContext();
        RowState state = new RowState();

        // Server time rather than device time, so a wrong device clock does not shift the invalid
        // check or the countdown.
        long now = ServerClock.getCurrentTimeMillis(context);

        CharSequence statusText;
        int iconColor;
        // Branch order sets precedence: an invalid ticket reads as invalid even while loading, and
        // a load error is shown only when the ticket is neither loading nor loaded.
        if (ticket.isInvalid(now)) {
            statusText = context.getText(R.string.rentero_ticketstatus_invalid);
            iconColor = R.attr.rentero_text_color_loading;
        } else if (ticket.isLoading()) {
            statusText = context.getText(R.string.rentero_ticketstatus_loading);
            iconColor = R.attr.rentero_text_color_loading;
        } else if (!ticket.isLoaded()) {
            if (ticket.hasLoadError()) {
                statusText = context.getText(R.string.rentero_ticketstatus_load_error);
                iconColor = R.attr.rentero_text_color_error;
            } else {
                statusText = context.getText(R.string.rentero_ticketstatus_not_yet_loaded);
                iconColor = R.attr.rentero_text_color_loading;
            }
        } else {
            // Ticket is loaded and valid
            long deltaMillis = ticket.getValidFrom() - now;

            // A positive delta means validity starts in the future, so the status becomes a
            // countdown in the largest fitting unit; zero or negative means valid now and uses the
            // success colour.
            if (deltaMillis > 0L) {
                String validIn;
                // From one day up to just under two days reads "one day"; otherwise whole days are
                // truncated, so 2 days 23 hours shows 2 days.
                if (deltaMillis >= TimeUnit.DAYS.toMillis(1L)) {
                    if (deltaMillis < TimeUnit.DAYS.toMillis(2L)) {
                        validIn = context.getString(R.string.rentero_ticketstatus_valid_in_one_day);
                    } else {
                        validIn = context.getString(R.string.rentero_ticketstatus_valid_in_days,
                                TimeUnit.DAYS.convert(deltaMillis, TimeUnit.MILLISECONDS));
                    }
                } else if (deltaMillis >= TimeUnit.HOURS.toMillis(1L)) {
                    // Hours work the same way: 1h to 1h59m reads "one hour", and 5h59m truncates
                    // to 5 hours.
                    if (deltaMillis < TimeUnit.HOURS.toMillis(2L)) {
                        validIn = context.getString(R.string.rentero_ticketstatus_valid_in_one_hour);
                    } else {
                        validIn = context.getString(R.string.rentero_ticketstatus_valid_in_hours,
                                TimeUnit.HOURS.convert(deltaMillis, TimeUnit.MILLISECONDS));
                    }
                } else {
                    // Anything under two minutes, including a few seconds, reads "one minute", so
                    // the minute count never shows 0 or 1.
                    if (deltaMillis < TimeUnit.MINUTES.toMillis(2L)) {
                        validIn = context.getString(
                                R.string.rentero_ticketstatus_validity_in_one_minute);
                    } else {
                        // Round up minutes
                        long minutes = TimeUnit.MINUTES.convert(deltaMillis + TimeUnit.MINUTES.toMillis(1L) - 1L,
                                TimeUnit.MILLISECONDS);
                        // Adding one minute less one millisecond before converting rounds up:
                        // 150000 ms plus 59999 gives 209999 ms, which is 3 minutes.
                        validIn = context.getString(R.string.rentero_ticketstatus_validity_in_minutes, minutes);
                    }
                }
                statusText = context.getString(R.string.rentero_ticketstatus_valid_in, validIn);
                iconColor = R.attr.rentero_text_color_loading;
            } else {
                statusText = context.getText(R.string.rentero_ticketstatus_valid);
                iconColor = R.attr.rentero_text_color_success;
            }
        }
        // The text colour comes from a fixed theme attribute for every state; only the background
        // further down varies with iconColor.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(statusText);
        builder.setSpan(
                new ForegroundColorSpan(
                        ViewUtils.getThemeColor(context, R.attr.rentero_text_color_ticket_list_success)),
                0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // colorAttr holds a theme attribute id, not a colour, and is turned into a colour when the
        // background is set.
        state.colorAttr = iconColor;
        state.title = builder;


        holder.statusBackground
                .setBackgroundColor(ViewUtils.getThemeColor(fragment.getContext(), state.colorAttr));
        holder.statusText.setText(state.title);

        // INVISIBLE rather than GONE keeps the arrow's space, so loaded and unloaded rows line up
        // the same.
        if (ticket.isLoaded()) {
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setVisibility(View.INVISIBLE);
        }

        // Set ticket description
        if (ticket.hasDescription()) {
            holder.descriptionText.setText(ticket.getDescription());
            holder.descriptionText.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }

        // Initialize the action overlay (loading spinner or action button)
        if (ticket.isLoading()) {
            // While loading, the spinner replaces the action button and the click listener is
            // removed, so taps on the icon area do nothing.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.actionButton.setVisibility(View.GONE);
            holder.statusIconArea.setOnClickListener(null);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            // A fresh listener on each bind ties the tap to this ticket and not to one the
            // recycled row held before.
            holder.statusIconArea.setOnClickListener(new TicketActionListener(fragment, ticket));
        }
    }

    /**
     * Returns the milliseconds until the nearest countdown label changes, or -1 if no loaded, not
     * loading and not expired ticket starts in the future.
     */
    public static long getNextRefreshInterval(Context context, List<Ticket> tickets) {
        long now = ServerClock.getCurrentTimeMillis(context);
        long nextInterval = -1L;

        for (Ticket ticket : tickets) {
            if ((!ticket.isExpired(now)) && (!ticket.isLoading()) && (ticket.isLoaded())) {
                long deltaMillis = ticket.getValidFrom() - now;

                if (deltaMillis > 0L) {
                    long scale = TimeUnit.MINUTES.toMillis(1L);

                    // The scale matches the unit bindTicket displays for the same delta: days from
                    // one day, hours from one hour, minutes below that.
                    if (deltaMillis >= TimeUnit.DAYS.toMillis(1L)) {
                        scale = TimeUnit.DAYS.toMillis(1L);
                    } else if (deltaMillis >= TimeUnit.HOURS.toMillis(1L)) {
                        scale = TimeUnit.HOURS.toMillis(1L);
                    }

                    // The remainder is the time until the delta crosses the next unit boundary:
                    // 3h20m on the hour scale gives 20 minutes, and 45 seconds on the minute scale
                    // gives 45000 ms.
                    deltaMillis %= scale;

                    // -1 marks "nothing found yet", so the first candidate is always taken and
                    // later ones only if smaller.
                    if ((nextInterval == -1L) || (deltaMillis < nextInterval)) {
                        nextInterval = deltaMillis;
                    }
                }
            }
        }

        return nextInterval;
    }
}
