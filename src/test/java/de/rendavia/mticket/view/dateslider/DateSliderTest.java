/*
 * Tests DateSlider built from its JSON settings, with the server clock set to Saturday 1 June
 * 2024, 12:00 in the default time zone, so every day limit can be counted by hand. slider()
 * registers a listener that records each chosen date and then calls updateSelection. click()
 * presses matching buttons in the shown dialog, after which the tests read the limits, the
 * interval's current day and the selected day.
 */
package de.rendavia.mticket.view.dateslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonObject;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.model.semester.SemesterTicket;
import de.rendavia.mticket.util.GsonProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateSliderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Calendar> chosen = new ArrayList<>();

    private DateSlider slider(String json) {
        BackendManager.initialize(context);
        Calendar saturday = Calendar.getInstance();
        // clear zeroes every field first, so seconds and milliseconds are 0 and the test time
        // never depends on when the test runs.
        saturday.clear();
        saturday.set(2024, Calendar.JUNE, 1, 12, 0);
        // The limits the tests check are counted from this time.
        ServerClock.update(context, saturday.getTimeInMillis());
        DateSlider slider = DateSlider.fromJson(GsonProvider.getGson().fromJson(json, JsonObject.class), context);
        slider.setListener(new DateSliderListener() {
            @Override
            public void onDateChanged(Calendar date) {
                chosen.add(date);
            }
        });
        slider.updateSelection();
        return slider;
    }

    /**
     * Searches the whole view tree and presses every Button whose text equals text, times times
     * each, so a second button with the same text would be pressed as well.
     */
    private static void click(View view, String text, int times) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            for (int i = 0; i < times; i++) {
                view.performClick();
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text, times);
            }
        }
    }

    @Test
    public void theDaysRunFromTheLimitsOverAllowedWeekdays() {
        // Saturday and Sunday are blacklisted: from Monday 3 to Tuesday 11 June.
        DateSlider slider = slider("{'interval':'Tag','days_in_future':10,'weekday_blacklist':[0,6]}");
        assertEquals(3, slider.getMinCalendar().get(Calendar.DAY_OF_MONTH));
        assertEquals(11, slider.getMaxCalendar().get(Calendar.DAY_OF_MONTH));

        Dialog dialog = slider.createDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        View view = dialog.getWindow().getDecorView();
        // Friday 7 + 1 is Monday 10; after Tuesday 11 the range ends.
        click(view, "+", 4);
        // Four steps from Monday 3 pass Tuesday 4, Wednesday 5 and Thursday 6 to reach Friday 7.
        assertEquals(7, slider.interval.getCurrent().get(Calendar.DAY_OF_MONTH));
        // Three more steps reach Monday 10 and Tuesday 11, and the last one stays at the maximum,
        // 11.
        click(view, "+", 3);
        click(view, "OK", 1);
        assertEquals(11, chosen.get(0).get(Calendar.DAY_OF_MONTH));
        assertEquals(11, slider.getSelectedCalendar().get(Calendar.DAY_OF_MONTH));
        // Two steps back from Tuesday 11 skip the weekend: Monday 10, then Friday 7.
        click(view, "-", 2);
        assertEquals(Calendar.FRIDAY, slider.interval.getCurrent().get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void aChangedSemesterTypeIsKept() {
        BackendManager.initialize(context);
        DateSlider slider = DateSlider.fromJson(GsonProvider.getGson().fromJson(
                "{'interval':'Tag','semesterticket':true,'semester_type':1}", JsonObject.class), context);
        final List<Integer> loaded = new ArrayList<>();
        slider.setSemesterProvider(new SemesterProvider() {
            @Override
            public List<SemesterTicket> provide(int semesterType) {
                loaded.add(semesterType);
                return new ArrayList<>();
            }
        });
        // The JSON set semester type 1, so asking for 1 changes nothing and returns false. Type 2
        // is a change, and asking for 2 again is not.
        assertFalse(slider.changeSemesterType(1));
        assertTrue(slider.changeSemesterType(2));
        assertFalse(slider.changeSemesterType(2));
        slider.updateSelection();
        // The provider is asked only for type 2, twice across the change and updateSelection, and
        // never for the initial type 1.
        assertEquals("[2, 2]", loaded.toString());
    }

    @Test
    public void pastDaysStopAtTheMinimumDate() {
        // 45 days back are one month and 14 days (17 April); the minimum date is later.
        DateSlider slider = slider("{'interval':'Woche','days_in_past':45,'date_min':'2024-05-20 00:00:00'}");
        assertEquals(20, slider.getMinCalendar().get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MAY, slider.getMinCalendar().get(Calendar.MONTH));
        // Without days in the future the week starts at the server time.
        assertEquals(1, slider.interval.getCurrent().get(Calendar.DAY_OF_MONTH));
    }
}
