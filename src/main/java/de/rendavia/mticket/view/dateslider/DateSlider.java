/*
 * Drives a date picker. fromJson reads date limits, a weekday blacklist, past and future day
 * counts and semester-ticket flags from server JSON into fields and constraint objects. It also
 * picks the Interval implementation that renders the picker and holds the selection.
 * getMinCalendar and getMaxCalendar compute the selectable span lazily from a base time fixed at
 * construction, clamp it to the date limits and move it off blacklisted weekdays. updateSelection
 * fills the range list, using semester tickets when they are enabled, and then either clears the
 * current date or refreshes the interval's UI. The dialog from createDialog reads the interval and
 * currentCalendar fields directly, and notifyDateChanged forwards dates to the registered
 * listener.
 */
package de.rendavia.mticket.view.dateslider;

import android.app.Dialog;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.JsonHelper;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.model.DateRange;
import de.rendavia.mticket.model.constraint.DateLimits;
import de.rendavia.mticket.model.constraint.DaysRange;
import de.rendavia.mticket.model.constraint.SelectionState;
import de.rendavia.mticket.model.constraint.SliderState;
import de.rendavia.mticket.model.constraint.TimeSelector;
import de.rendavia.mticket.model.semester.EndComparator;
import de.rendavia.mticket.model.semester.SemesterTicket;
import de.rendavia.mticket.model.semester.SemesterTicketComparator;
import de.rendavia.mticket.model.semester.StartComparator;
import de.rendavia.mticket.view.dateslider.interval.DayInterval;
import de.rendavia.mticket.view.dateslider.interval.DefaultInterval;
import de.rendavia.mticket.view.dateslider.interval.Interval;
import de.rendavia.mticket.view.dateslider.interval.InstantInterval;
import de.rendavia.mticket.view.dateslider.interval.MonthInterval;
import de.rendavia.mticket.view.dateslider.interval.PointInterval;
import de.rendavia.mticket.view.dateslider.interval.QuarterInterval;
import de.rendavia.mticket.view.dateslider.interval.SemesterInterval;
import de.rendavia.mticket.view.dateslider.interval.WeekInterval;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateSlider {

    private static final String TAG = DateSlider.class.getSimpleName();

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Set from the JSON "interval" name or to DefaultInterval in createDefault; most public
     * methods delegate to it, so it must exist before they are called. DateSliderDialog reads it
     * directly.
     */
    Interval interval;
    private String intervalName;
    private DateSliderListener listener;
    /**
     * Snapshot written by DateSliderDialog.onStart and selected again by applyCurrentCalendar;
     * null until the dialog has started once.
     */
    Calendar currentCalendar;
    private Integer calendricalPeriodDueDate;
    /**
     * Cache for getMinCalendar; reset to null whenever dateMin or daysInPast changes, so the next
     * call recomputes it.
     */
    private Calendar minCalendar = null;
    /**
     * Cache for getMaxCalendar; reset to null whenever dateMax or daysInFuture changes.
     */
    private Calendar maxCalendar = null;
    /**
     * Holds Calendar.DAY_OF_WEEK minus one, so 0 is Sunday and 6 is Saturday; skipBlacklistedDays
     * and isWeekdayBlacklisted both subtract one before looking up.
     */
    private List<Integer> weekdayBlacklist = new ArrayList<>(7);
    /**
     * updateSelection appends to this list and never replaces it, and getRanges hands out this
     * same list object.
     */
    private List<DateRange> ranges = new ArrayList<>();
    private int daysInPast = 0;
    private int daysInFuture = 0;
    private Date dateMin = null;
    private Date dateMax = null;
    private SemesterProvider semesterProvider = null;
    private TitleProvider titleProvider;
    private boolean semesterTicketEnabled;
    private int semesterType;
    private boolean inSemester;
    private boolean inBreak;
    private List<SemesterTicket> semesterTickets;
    /**
     * The four constraint objects below are registered with this selector in the constructor;
     * fromJson also passes the JSON limits to dateLimits and daysRange.
     */
    private TimeSelector timeSelector = new TimeSelector();
    private DateLimits dateLimits = new DateLimits();
    private DaysRange daysRange = new DaysRange();
    private SelectionState selectionState = new SelectionState();
    private SliderState sliderState = new SliderState();
    /**
     * Reference instant for every relative limit, fixed for the slider's lifetime: server clock in
     * fromJson, device clock in createDefault.
     */
    private long baseTimeMillis;

    private DateSlider(final long baseTime) {
        timeSelector.register(dateLimits);
        timeSelector.register(daysRange);
        timeSelector.register(selectionState);
        timeSelector.register(sliderState);

        semesterTicketEnabled = false;
        semesterType = 0;
        // An empty list lets containsDate and isInSemesterTicket run before any tickets are
        // loaded.
        semesterTickets = Collections.emptyList();

        this.baseTimeMillis = baseTime;
    }

    public static DateSlider fromJson(final JsonObject json, Context context) {

        long serverTime = ServerClock.getCurrentTimeMillis(context);

        DateSlider dateSlider = new DateSlider(serverTime);
        // With null json only the base time is set, and interval stays null.
        if (json != null) {
            //-- Datumsauswahl
            dateSlider.intervalName = json.get("interval").getAsString();
            // Created before default_time is read, because that value is passed to this interval.
            dateSlider.interval = createIntervalImpl(dateSlider, dateSlider.intervalName);

            if (!JsonHelper.isNull(json.get("default_time"))) {
                // kein Zahlenwert: Mitternacht setzen
                int default_time = 0;

                JsonElement default_time_elem = json.get("default_time");
                if (default_time_elem.isJsonPrimitive()) {
                    JsonPrimitive default_time_prim = default_time_elem.getAsJsonPrimitive();
                    if (default_time_prim.isNumber()) {
                        default_time = json.get("default_time").getAsInt();
                    }
                }
                dateSlider.interval.setDefaultTime(default_time);
            }

            // Replaces the empty default list; each entry must be an integer in the 0-based
            // weekday form.
            if (!JsonHelper.isNull(json.get("weekday_blacklist"))) {
                final JsonArray blackList = json.get("weekday_blacklist").getAsJsonArray();
                final ArrayList<Integer> inflatedBlackList = new ArrayList<>();
                for (JsonElement day : blackList) {
                    inflatedBlackList.add(day.getAsInt());
                }
                dateSlider.weekdayBlacklist = inflatedBlackList;
            }
            if (!JsonHelper.isNull(json.get("date_min"))) {
                // parseDate returns null on a string that does not match this pattern.
                dateSlider.dateMin = parseDate("yyyy-MM-dd HH:mm:ss", json.get("date_min").getAsString());
                dateSlider.dateLimits.setMinMillis(dateSlider.dateMin.getTime());
            }
            if (!JsonHelper.isNull(json.get("date_max"))) {
                dateSlider.dateMax = parseDate("yyyy-MM-dd HH:mm:ss", json.get("date_max").getAsString());
                dateSlider.dateLimits.setMaxMillis(dateSlider.dateMax.getTime());
            }

            if (!JsonHelper.isNull(json.get("calendrical_period_due_date"))) {
                dateSlider.calendricalPeriodDueDate = json.get("calendrical_period_due_date").getAsInt();
            }

            if (!JsonHelper.isNull(json.get("days_in_past"))) {
                dateSlider.daysInPast = json.get("days_in_past").getAsInt();
                dateSlider.daysRange.setDaysInPast(dateSlider.daysInPast);
                // Clearing the cache makes the next getMinCalendar use the new day count.
                dateSlider.minCalendar = null;
            }

            if (!JsonHelper.isNull(json.get("days_in_future"))) {
                dateSlider.daysInFuture = json.get("days_in_future").getAsInt();
                dateSlider.daysRange.setDaysInFuture(dateSlider.daysInFuture);
                dateSlider.maxCalendar = null;
            }

            if (json.has("semesterticket")) {
                dateSlider.semesterTicketEnabled = json.get("semesterticket").getAsBoolean();
            } else {
                dateSlider.semesterTicketEnabled = false;
            }

            // inSemester, inBreak and semesterType are read only when semesterticket is true;
            // otherwise they keep false, false and 0.
            if (dateSlider.semesterTicketEnabled) {
                if (json.has("semesterticket_in_semester")) {
                    dateSlider.inSemester = json.get("semesterticket_in_semester").getAsBoolean();
                } else {
                    dateSlider.inSemester = false;
                }

                if (json.has("semesterticket_in_break")) {
                    dateSlider.inBreak = json.get("semesterticket_in_break").getAsBoolean();
                } else {
                    dateSlider.inBreak = false;
                }

                if (json.has("semester_type")) {
                    dateSlider.semesterType = json.get("semester_type").getAsInt();
                }
            }
        }

        return dateSlider;
    }

    /**
     * Maps the known interval names to their classes; any other name, including null, gets a
     * DayInterval.
     */
    private static Interval createIntervalImpl(DateSlider parent, String type) {
        if ("Sofort".equals(type)) {
            return new InstantInterval(parent);
        } else if ("Zeitpunkt".equals(type)) {
            return new PointInterval(parent);
        } else if ("Zeitpunkt Viertel".equals(type)) {
            return new QuarterInterval(parent);
        } else if ("Tag".equals(type)) {
            return new DayInterval(parent);
        } else if ("Woche".equals(type)) {
            return new WeekInterval(parent);
        } else if ("Monat".equals(type)) {
            return new MonthInterval(parent);
        } else if ("semester".equals(type)) {
            return new SemesterInterval(parent);
        } else {
            new StringBuilder("createIntervalImpl unknown interval=").append(type).append(". Using fallback day");
            return new DayInterval(parent);
        }
    }

    /**
     * Uses the device clock and has no limits, so daysInPast and daysInFuture are 0 and both min
     * and max start at the base time before blacklisted days are skipped.
     */
    public static DateSlider createDefault() {

        long baseTime = System.currentTimeMillis();

        DateSlider dateSlider = new DateSlider(baseTime);
        dateSlider.interval = new DefaultInterval(dateSlider);
        return dateSlider;
    }

    /**
     * Builds the range list and then checks whether those ranges leave any part of the span from
     * min to max uncovered; if none is left, the interval's current date is cleared.
     */
    public final void updateSelection() {
        if (semesterTicketEnabled) {
            loadSemesterTickets(semesterType);

            // The same list object as ranges, so every add below changes ranges and what getRanges
            // returns.
            List<DateRange> allowedRanges = ranges;

            if (inSemester == inBreak) {
                // Die Optionen in/während der Semesterticketlaufzeit schließen sich gegenseitig aus.
                // Ist nicht genau eine davon gesetzt, bleibt die Gültigkeit unverändert.
            } else {

                if (inSemester) {

                    List<SemesterTicket> tickets = semesterTickets;
                    // Walks from min to max, alternating between runs of days inside tickets and
                    // runs outside them; each run outside a ticket becomes one range.
                    Calendar cursor = getMinCalendar();
                    Calendar limit = getMaxCalendar();

                    // Example with a ticket covering days 10 to 20, min day 5 and max day 15:
                    // start is day 5 (not after cursor, so no markStart), day then runs to 10,
                    // which is before the limit and gets markEnd, and [5, 10] is added; the next
                    // pass skips ticket days up to the limit 15.
                    while (true) {
                        // bis limit?
                        Calendar day = (Calendar) cursor.clone();
                        while (containsDate(tickets, day) && day.before(limit)) {
                            day.add(Calendar.DATE, 1);
                        }
                        Calendar start = (Calendar) day.clone();
                        if (start.after(cursor)) {
                            interval.markStart(start);
                        }
                        // Stop once the ticket-covered run has passed the limit.
                        if (start.after(limit)) {
                            // kein Restintervall mehr, brechen wir ab.
                            break;
                        }

                        // bis limit?
                        while (!containsDate(tickets, day) && day.before(limit)) {
                            day.add(Calendar.DATE, 1);
                        }
                        Calendar end = (Calendar) day.clone();
                        if (end.before(limit)) {
                            interval.markEnd(end);
                        }
                        // Clamps the range end so no range reaches past max.
                        if (end.after(limit)) {
                            end.setTime(limit.getTime());
                        }
                        allowedRanges.add(new DateRange(start, end));

                        // Ends the loop once day has reached the limit; otherwise the next pass
                        // starts at the ticket day just found.
                        if (!day.before(limit)) {
                            break;
                        }
                        cursor = day;
                    }
                }

                if (inBreak) {
                    // Each ticket's own range is added, so ticket periods join the list.
                    for (SemesterTicket ticket : semesterTickets) {
                        allowedRanges.add(ticket.getRange());
                    }
                }
            }
        }

        // Both constraint holders receive the base time before the span is read below.
        daysRange.updateTime(baseTimeMillis);
        interval.updateTime(baseTimeMillis);

        // These may be cached values already computed earlier in this call or before it.
        final long min = getMinCalendar().getTimeInMillis();
        final long max = getMaxCalendar().getTimeInMillis();

        // leer, wenn die Bereiche den gesamten Zeitraum abdecken
        boolean empty = false;

        List<DateRange> list = new ArrayList<>(ranges);
        Collections.sort(list, new StartComparator());

        // Forward sweep over ranges sorted by start. Example with min 10, max 100 and ranges
        // [0,50] and [30,100]: start moves to 50 and then to 100, and max <= 100 marks the span as
        // fully covered.
        long start = min;
        for (DateRange range : list) {
            if (range.contains(start)) {
                start = range.getEnd().getTimeInMillis();
                if (max <= start) {
                    empty = true;
                    break;
                }
            }
        }

        if (!empty) {
            Collections.sort(list, new EndComparator());
            // Backward sweep from max using the EndComparator order; each range that contains end
            // pulls it back to that range's start, and meeting the forward point marks the span as
            // covered.
            long end = max;
            for (DateRange range : list) {
                if (range.contains(end)) {
                    end = range.getStart().getTimeInMillis();
                    if (end <= start) {
                        empty = true;
                        break;
                    }
                }
            }
        }

        if (empty) {
            // Nothing is left to choose, so the current date is cleared instead of refreshing the
            // UI.
            interval.setCurrent(null);
        } else {
            interval.updateUi();
        }
    }

    public final void setSemesterProvider(SemesterProvider semesterProvider) {
        this.semesterProvider = semesterProvider;
    }

    public final void setTitleProvider(TitleProvider titleProvider) {
        this.titleProvider = titleProvider;
    }

    public final TitleProvider getTitleProvider() {
        return titleProvider;
    }

    /**
     * Attaching the dialog lets updateTitle reach it later through interval.getDialog().
     */
    public final Dialog createDialog(Context context) {
        final DateSliderDialog dialog = new DateSliderDialog(this, context);
        this.interval.attachDialog(dialog);
        return dialog;
    }

    /**
     * Relies on createDialog having attached a dialog to the interval.
     */
    public final void updateTitle() {
        if (interval != null) {
            Calendar calendar = interval.getCurrent();
            interval.getDialog().setTitle(interval.formatTitle(calendar));
        }
    }

    public final void setListener(DateSliderListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when semester tickets are enabled and a different type was requested. In
     * that case the type is kept, its tickets are loaded and the interval refreshed.
     */
    public final boolean changeSemesterType(int semesterType) {
        boolean changed = false;
        if (semesterTicketEnabled) {
            if (this.semesterType == semesterType) {
                return changed;
            }
            this.semesterType = semesterType;
            loadSemesterTickets(semesterType);
            interval.refresh();
            changed = true;
        }
        return changed;
    }

    /**
     * Throws if no provider was set. The provider's list is sorted in place and then kept, so it
     * must be mutable.
     */
    private void loadSemesterTickets(int semesterType) {
        if (semesterProvider == null) {
            throw new IllegalStateException("Semester provider not set");
        }

        List<SemesterTicket> tickets = semesterProvider.provide(semesterType);
        Collections.sort(tickets, new SemesterTicketComparator());
        this.semesterTickets = tickets;
    }

    public final void selectDate(Calendar calendar) {
        interval.select(calendar);
    }

    public final void setCurrentDate(Calendar calendar) {
        interval.setCurrent(calendar);
    }

    /**
     * Copies the selection's millis into a new Calendar in the default time zone, stores that copy
     * back as the selection and returns it, so the caller and the interval share that object
     * afterwards. Returns null when nothing is selected.
     */
    public final Calendar getSelectedCalendar() {
        if (interval.hasSelection()) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(interval.getSelection().getTimeInMillis());
            interval.setSelection(calendar);
            return calendar;
        }
        return null;
    }

    /**
     * Clears the cache so the next getMinCalendar applies the new limit.
     */
    public final void setDateMin(Date dateMin) {
        this.dateMin = dateMin;
        this.minCalendar = null;
    }

    public final Date getDateMin() {
        return dateMin;
    }

    /**
     * Clears the cache so the next getMaxCalendar applies the new limit.
     */
    public final void setDateMax(Date dateMax) {
        this.dateMax = dateMax;
        this.maxCalendar = null;
    }

    public final Date getDateMax() {
        return dateMax;
    }

    /**
     * Computed once from baseTimeMillis and cached. The day count is split into 31-day months plus
     * leftover days; for example, 40 days goes back 1 month and 9 days, so the 15th of a month
     * becomes the 6th of the month before.
     */
    public final Calendar getMinCalendar() {
        if (minCalendar == null) {
            int daysInPast = this.daysInPast;
            Date dateMin = this.dateMin;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(baseTimeMillis);

            int monthsInPast = daysInPast / 31;
            int remainingDays = daysInPast % 31;

            calendar.add(Calendar.MONTH, -monthsInPast);
            calendar.add(Calendar.DATE, -remainingDays);

            // With no past days the base time itself becomes the selection; otherwise the computed
            // day is passed to markStart. This runs only when the cache is empty.
            if (daysInPast == 0) {
                interval.setSelection(calendar);
            } else {
                interval.markStart(calendar);
            }

            if (dateMin != null) {
                // The later of the day-count bound and dateMin wins.
                calendar.setTimeInMillis(Math.max(calendar.getTimeInMillis(), dateMin.getTime()));
            }

            // Moves forward off blacklisted weekdays, so the minimum never lands on one while any
            // weekday is allowed.
            skipBlacklistedDays(calendar, 1);

            minCalendar = calendar;
        }
        return minCalendar;
    }

    public final Calendar getMaxCalendar() {
        if (maxCalendar == null) {
            int daysInFuture = this.daysInFuture;
            Date dateMax = this.dateMax;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(baseTimeMillis);

            int monthsInFuture = daysInFuture / 31;
            daysInFuture %= 31;

            calendar.add(Calendar.MONTH, +monthsInFuture);
            calendar.add(Calendar.DATE, +daysInFuture);
            // markEnd receives the day-count bound, before the clamp to dateMax and the blacklist
            // shift change the same calendar object.
            interval.markEnd(calendar);

            if (dateMax != null) {
                calendar.setTimeInMillis(Math.min(calendar.getTimeInMillis(), dateMax.getTime()));
            }

            // Moves backward, so the maximum stays at or before the clamped bound.
            skipBlacklistedDays(calendar, -1);

            maxCalendar = calendar;
        }
        return maxCalendar;
    }

    /**
     * Steps the calendar by increment days until it lands on an allowed weekday. If every weekday
     * is blacklisted, the bounded loop stops anyway and leaves the calendar on a blacklisted day.
     */
    private void skipBlacklistedDays(Calendar calendar, int increment) {
        if (weekdayBlacklist != null) {
            int limit = 7; // 7 ticks
            do {
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; // 0 on sunday
                if (!weekdayBlacklist.contains(dayOfWeek)) {
                    // assume at least 1 weekday is not blacklisted
                    break;
                }
                // skip the day
                calendar.add(Calendar.DATE, increment);
            } while (limit-- > 0);
        }
    }

    /**
     * Returns 1 after max, -1 before min and 0 inside; both bounds count as inside because after
     * and before are strict. Throws on null.
     */
    public final int compareToRange(Calendar cal) {
        if (cal == null) {
            throw new NullPointerException("cal == null");
        }

        if (cal.after(getMaxCalendar())) {
            return 1;
        } else if (cal.before(getMinCalendar())) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Linear scan; true as soon as any ticket's range contains the date.
     */
    private static boolean containsDate(List<SemesterTicket> tickets, Calendar date) {
        for (SemesterTicket ticket : tickets) {
            if (ticket.getRange().contains(date)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isInSemesterTicket(Calendar calendar) {
        return containsDate(semesterTickets, calendar);
    }

    /**
     * Selects again the snapshot that DateSliderDialog.onStart took when the dialog was shown.
     */
    public final void applyCurrentCalendar() {
        selectDate(currentCalendar);
    }

    /**
     * Ignored when no listener is registered.
     */
    public final void notifyDateChanged(Calendar date) {
        if (listener != null) {
            listener.onDateChanged(date);
        }
    }

    /**
     * Takes a Calendar.DAY_OF_WEEK value; for example, Calendar.MONDAY (2) is looked up as 1.
     */
    public final boolean isWeekdayBlacklisted(int dayOfWeek) {
        // internal representation differs
        return weekdayBlacklist.contains(dayOfWeek - 1);
    }

    public final String getIntervalName() {
        return intervalName;
    }

    public final int getDaysInPast() {
        return daysInPast;
    }

    public final int getDaysInFuture() {
        return daysInFuture;
    }

    public final long getBaseTimeMillis() {
        return baseTimeMillis;
    }

    public final List<DateRange> getRanges() {
        return ranges;
    }

    public final boolean isSemesterTicketEnabled() {
        return semesterTicketEnabled;
    }

    public final boolean isInBreak() {
        return inBreak;
    }

    public final boolean isInSemester() {
        return inSemester;
    }

    public final List<SemesterTicket> getSemesterTickets() {
        return semesterTickets;
    }

    public final boolean isRange() {
        return interval.isRange();
    }

    /**
     * 0: keine Auswahl, 1: Auswahl ohne Bereich, 2: Auswahl als Bereich
     */
    public final int getSelectionState() {
        if (!interval.hasSelection()) {
            return 0;
        } else if (!interval.isRange()) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Prints the stack trace and returns null when the value does not match the format.
     */
    private static Date parseDate(String format, String value) {
        Date date = null;
        try {
            date = new SimpleDateFormat(format, Locale.ENGLISH).parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Formatting depends on the interval type chosen in fromJson or createDefault.
     */
    public final String formatDate(Context context, Date date) {
        return interval.format(context, date);
    }

}
