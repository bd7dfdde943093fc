/*
 * Keeps a session id in shared preferences and uses it, together with the server clock, to decide
 * which dashboard messages to show. saveSessionId starts a new session by storing the current time
 * as the id. getSessionId reads the id back, and MessageDialog stamps shown and cancel records
 * with it. filterMessages removes messages whose record marks them as cancelled in this session,
 * never to be shown again, a once message cancelled in any session, or already shown in the
 * current day, week or month for their frequency.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.SharedPreferences;

import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.message.MessageRecord;
import de.rendavia.mticket.storage.common.MessageStore;
import de.rendavia.mticket.common.ServerClock;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class SessionHelper
{

    public static final String TAG = SessionHelper.class.getSimpleName();

    private static SessionHelper instance;

    private SessionHelper()
    {

    }

    /**
     * Created on first use. It holds no state, since every method it can reach is static.
     */
    public static SessionHelper getInstance()
    {
        if (instance == null)
        {
            instance = new SessionHelper();
        }
        return instance;
    }

    public static void saveSessionId(Context context)
    {
        long current_time = System.currentTimeMillis();

        // The id is the device time in milliseconds as a decimal string, so each later call
        // normally gives a new session.
        String session_id = current_time + "";

        SharedPreferences shared_prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString("SESSION_ID", session_id);
        // apply writes to disk in the background, but getSessionId called right after already sees
        // the new value.
        editor.apply();
    }

    /**
     * Returns null until the messages are synced. After that it returns the loaded items minus
     * those cancelled in this session, marked never-show-again, or already shown within their
     * frequency period.
     */
    public static List<DashboardItem> filterMessages(Context context, String sorting)
    {
        if (RenteroLibrary.isMessagesSynced())
        {
            MessageStore messageStore = new MessageStore(context, DatabaseHelper.getInstance(context));
            List<DashboardItem> list = messageStore.loadItems(sorting);

            String session_id = getSessionId(context);

            long time = ServerClock.getCurrentTimeMillis(context);
            Date currentTimestamp = new Date(time);

            //grab the starting points.
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(currentTimestamp);

            // Truncating to local midnight gives the start of the day, and the week and month
            // starts are derived from it.
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);

            Date currentDay = new Date(cal.getTimeInMillis());

            // Midnight on the first day of the current week (which may lie in the previous month).
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

            Date currentWeek = new Date(cal.getTimeInMillis());

            // Goes back to the day start because the week step may have moved the calendar into
            // the previous month.
            cal.setTime(currentDay);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            // Example: for a Wednesday the 17th, currentDay is the 17th at 00:00, currentWeek is
            // Sunday the 14th or Monday the 15th at 00:00 depending on the locale, and
            // currentMonth is the 1st at 00:00.
            Date currentMonth = new Date(cal.getTimeInMillis());


            for (Iterator<DashboardItem> iterator = list.iterator(); iterator.hasNext(); )
            {
                DashboardItem item = iterator.next();
                MessageRecord record = item.getRecord();

                if (record != null)
                {
                    // The frequency checks use only this timestamp, and the shown and cancel dates
                    // are not read here.
                    Date rowTimestamp = record.getTimestamp();


                    // The checks run in this order and the first match removes the item. A cancel
                    // in this session hides a message of any frequency.
                    if (session_id.equals(record.getCancelSessionId()))
                    {
                        iterator.remove();
                        continue;
                    }

                    if (record.isNeverShowAgain())
                    {
                        iterator.remove();
                        continue;
                    }

                    if (record.getCancelSessionId() != null && !record.getCancelSessionId().isEmpty())
                    {
                        // A cancel in any session hides a once message for good. getFrequency must
                        // not be null here or in the checks below.
                        if (item.getFrequency().equals("once"))
                        {
                            iterator.remove();
                            continue;
                        }
                    }

                    if (rowTimestamp != null)
                    {
                        // Example: a daily message stamped today at 08:00 is on or after today at
                        // 00:00 and is removed, while one stamped yesterday stays.
                        if (isOnOrAfter(rowTimestamp, currentDay) && item.getFrequency().equals("daily"))
                        {
                            iterator.remove();
                            continue;
                        }
                        if (isOnOrAfter(rowTimestamp, currentWeek) && item.getFrequency().equals("weekly"))
                        {
                            iterator.remove();
                            continue;
                        }
                        if (isOnOrAfter(rowTimestamp, currentMonth) && item.getFrequency().equals("monthly"))
                        {
                            iterator.remove();
                        }
                    }
                }
            }
            return list;
        }
        // Returns null rather than an empty list to signal that the messages are not synced yet.
        return null;
    }

    private static boolean isOnOrAfter(Date date, Date threshold)
    {
        // Inclusive, so a timestamp exactly at the start of a period counts as inside it.
        return (date.getTime() >= threshold.getTime());
    }

    public static String getSessionId(Context context)
    {
        SharedPreferences shared_prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

        // Returns an empty string when no session id has been saved yet.
        return shared_prefs.getString("SESSION_ID", "");
    }
}
