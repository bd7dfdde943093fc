/*
 * Each test opens a fresh database, saves a session id and sets the library's private
 * messagesSynced flag by reflection. It then inserts message rows with raw SQL and, where needed,
 * history records. The results are read through SessionHelper.filterMessages, or the messages are
 * driven through MessageDialog, the launch screen and the buy menu.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.message.MessageRecord;
import de.rendavia.mticket.storage.common.MessageHistoryStore;
import de.rentero.mobile.android.wienerlinien.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Which messages are shown (SessionHelper.filterMessages on the app's database), what the
 * buttons of an inline message record, and how the launch dialog and the catalogue's banner show.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private String session;

    @Before
    public void setUp() throws Exception {
        // A new database per test keeps one test's message and history rows out of the others.
        db = TestDatabase.open(context);
        // The id is saved first so getSessionId returns the current session, which marks a cancel
        // made in this session.
        SessionHelper.saveSessionId(context);
        session = SessionHelper.getSessionId(context);
    }

    private void synced(boolean finished) throws Exception {
        // The flag is a private static, so it is reached through reflection, and each test sets it
        // itself instead of relying on its start value.
        Field field = RenteroLibrary.class.getDeclaredField("messagesSynced");
        field.setAccessible(true);
        field.set(null, finished);
    }

    private void message(String id, String interval, String actions) {
        // Bound parameters insert an inline_cart message whose title is its id and whose actions
        // JSON may be null.
        db.getWritableDatabase().execSQL("INSERT INTO message (id, type, interval, title, actions) VALUES (?, 'inline_cart', ?, ?, ?)",
                new Object[]{id, interval, id, actions});
    }

    private List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        // Only called after the flag is set, since filterMessages returns null before sync.
        for (DashboardItem item : SessionHelper.filterMessages(context, "inline_cart")) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void messagesAreFilteredBySessionFrequencyAndNeverShowAgain() throws Exception {
        synced(false);
        // Before sync the result is null, not an empty list.
        assertNull(SessionHelper.filterMessages(context, "inline_cart"));
        synced(true);
        // The shown dates below are offsets from ServerClock time, so "now - 3 * DAY" means three
        // days before that clock.
        long now = ServerClock.getCurrentTimeMillis(context);
        // id, interval, last shown, session of the last cancel, never show again
        Object[][] rows = {
                {"once-cancelled", "once", now - 3 * DAY, "an-earlier-session", false},
                {"once-shown", "once", now, null, false},
                {"cancelled-now", "daily", now - 3 * DAY, session, false},
                {"never", "monthly", now - 40 * DAY, null, true},
                {"daily-today", "daily", now, null, false},
                {"daily-before", "daily", now - 25 * 3600000L, null, false},
                {"weekly-now", "weekly", now, null, false},
                {"weekly-before", "weekly", now - 8 * DAY, null, false},
                {"monthly-now", "monthly", now, null, false},
                {"monthly-before", "monthly", now - 32 * DAY, null, false}};
        // History is saved into the same database that filterMessages reads.
        MessageHistoryStore history = new MessageHistoryStore(context, db);
        for (Object[] row : rows) {
            message((String) row[0], (String) row[1], null);
            MessageRecord record = new MessageRecord();
            record.setMessageId((String) row[0]);
            record.setShownDate(new Date((Long) row[2]));
            record.setCancelSessionId((String) row[3]);
            record.setNeverShowAgain((Boolean) row[4]);
            history.save(record);
        }
        // Daily-before was last shown 25 hours ago, weekly-before 8 days ago and monthly-before 32
        // days ago, each past its interval, while the rows shown just now stay hidden. A once
        // message stays visible until it is cancelled in an earlier session, and a cancel in the
        // current session or a never-show-again flag hides a message at once.
        assertEquals(new HashSet<>(Arrays.asList("once-shown", "daily-before", "weekly-before", "monthly-before")),
                new HashSet<>(shownIds()));
    }

    @Test
    public void cancelAndNeverShowAgainCloseTheInlinePanelAndHideTheMessage() throws Exception {
        synced(true);
        // One never-show-again button plus a cancel action that is bound to the panel's cancel
        // view.
        String actions = "{'buttonActions':[{'type':'never-show-again','label':'Never'}],'cancelAction':{'type':'cancel','label':'Close'}}";
        message("pass-hint", "weekly", actions);
        message("works", "once", actions);
        final List<String> calls = new ArrayList<>();
        // The listener records every callback in order, so the final list shows which closes
        // reached it.
        MessageDialog dialog = new MessageDialog();
        dialog.setListener(new ResultCallback() {
            public void onComplete() {
                calls.add("complete");
            }

            public void onCancel() {
                calls.add("cancel");
            }

            public void onError(String link) {
                calls.add(link);
            }

            public void onMessage(String link) {
                calls.add(link);
            }

            public void onWebAction(String target) {
                calls.add(target);
            }

            public void onStoreAction(String target) {
                calls.add(target);
            }
        });
        // The panel is inflated without a parent and only serves as the view that bindMessage
        // fills.
        LinearLayout panel = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.rentero_messages_panel, null);
        // With no history yet, both messages pass the filter. The first is closed with cancel and
        // the second with never-show-again.
        List<DashboardItem> items = SessionHelper.filterMessages(context, "inline_cart");
        dialog.bindMessage(context, items.get(0), panel);
        panel.findViewById(R.id.cancel).performClick();
        dialog.bindMessage(context, items.get(1), panel);
        panel.findViewById(R.id.button1).performClick();
        // Both ways of closing report onComplete, never onCancel.
        assertEquals(Arrays.asList("complete", "complete"), calls);
        // In the same session, both are hidden right after closing.
        assertEquals(0, shownIds().size());

        // Next session: the weekly one was shown this week, the other one is never shown again.
        context.getSharedPreferences("PREFERENCE", 0).edit().putString("SESSION_ID", "next").commit();
        assertEquals(0, shownIds().size());
    }

    @Test
    public void aNewSessionShowsOneLaunchDialogAtATime() throws Exception {
        synced(true);
        // A once launch dialog that would be shown both on resume and after the refresh.
        db.getWritableDatabase().execSQL("INSERT INTO message (id, type, interval, title) VALUES ('welcome', 'dialog_launch', 'once', 'Welcome')");
        // Shown on resume, then again when the message sync ends.
        Screens.start().refreshLaunchMessages();
        int open = 0;
        // getShownDialogs lists every dialog ever shown, so only those still showing are counted.
        // Exactly one means the second request did not stack another.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            open += dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, open);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCataloguesBannerStacksItsButtonsAndKeepsCloseOnScreen() throws Exception {
        synced(true);
        // Three action buttons plus close crowd the banner, which is the case the layout has to
        // handle.
        message("works", "daily", "{'buttonActions':[{'type':'web','label':'Detour map'},{'type':'web','label':'Timetable'},"
                + "{'type':'never-show-again','label':'Do not show again'}],'cancelAction':{'type':'cancel','label':'Close'}}");
        // Retyped so the message appears in the catalogue rather than the cart.
        db.getWritableDatabase().execSQL("UPDATE message SET type = 'inline_dashboard'");
        RenteroActivity activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_buy);
        // Lets the fragment switch and banner binding posted by the menu click finish.
        shadowOf(Looper.getMainLooper()).idle();
        Button close = activity.findViewById(R.id.cancel);
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        // The close button must be at least as wide as its label and must end within the window's
        // width.
        assertTrue(close.getWidth() >= close.getPaint().measureText(close.getText().toString())
                && at[0] + close.getWidth() <= activity.getWindow().getDecorView().getWidth());
    }
}
