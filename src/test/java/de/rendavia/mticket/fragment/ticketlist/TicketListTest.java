/*
 * Tests the ticket list screen with tickets written straight into a freshly opened database
 * through TestDatabase and TestTickets. Each test then builds the main activity and inspects its
 * view pager and the TicketTabFragment pages inside it. The helpers page and status find a tab's
 * fragment among the pager's child fragments and render one row to read its status text. The tests
 * cover which tickets land on the valid and expired pages, a backend without the expired page and
 * its refresh timer, per-row loading states, the sync forced after an interrupted purchase, and
 * the empty list's button. Every test opens the database before the activity starts, because the
 * list reads the stored tickets when it is created.
 */
package de.rendavia.mticket.fragment.ticketlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.BackendWienerlinienLive;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticket.TestTickets;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TicketListTest {

    /**
     * One hour in milliseconds, 3600 × 1000 = 3,600,000, used to place validity windows around the
     * current time.
     */
    private static final long HOUR = 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Finds the pager fragment by its tag and searches its child fragments for the page of the
     * given tab. If none matches, it throws an AssertionError carrying the tab, so the failure
     * names the missing page.
     */
    private static TicketTabFragment page(RenteroActivity activity, TicketListTab tab) {
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag(TicketListPagerFragment.TAG);
        for (Fragment page : list.getChildFragmentManager().getFragments()) {
            if (page instanceof TicketTabFragment && ((TicketTabFragment) page).getTab() == tab) {
                return (TicketTabFragment) page;
            }
        }
        throw new AssertionError(tab);
    }

    /**
     * Asks the adapter for a new row view at that position, passing no view to reuse, so the
     * status text reflects the adapter's current state.
     */
    private static String status(TicketTabFragment page, int position) {
        ListView list = page.getListView();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.rentero_row_ticket_status))
                .getText().toString();
    }

    @Test
    public void aGuestSeesGuestTicketsOnTheValidAndExpiredPagesAndOpensThem() throws Exception {
        TestDatabase.open(context);
        long now = System.currentTimeMillis();
        // Ticket 1 is valid now and its returned id is checked after the click. Ticket 2 has the
        // same window but the false flag and does not appear, since the valid page counts one row.
        // Ticket 3 ended an hour ago and fills the expired page.
        String guest = TestTickets.store(context, "1", now - HOUR, now + HOUR, true, "default");
        TestTickets.store(context, "2", now - HOUR, now + HOUR, false, "default");
        TestTickets.store(context, "3", now - 2 * HOUR, now - HOUR, true, null);
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.rentero_ticketlist_pager);
        assertEquals("CURRENT EXPIRED", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1));
        ListView valid = page(activity, TicketListTab.VALID).getListView();
        assertEquals(1, valid.getAdapter().getCount());
        assertEquals(1, page(activity, TicketListTab.EXPIRED).getListView().getAdapter().getCount());

        // A click on the first valid row must start RenteroTicketActivity with the guest ticket's
        // id in the ticket extra.
        valid.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RenteroTicketActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(guest, started.getStringExtra("ticket"));
    }

    @Test
    public void aBackendWithoutTheExpiredTabShowsOnlyTheCurrentPageAndLeavingTheListEndsItsTimer() throws Exception {
        TestDatabase.open(context);
        // The active backend is saved so the finally block can put it back; otherwise the override
        // would stay in the static field for the tests that follow.
        Backend live = BackendManager.getActiveBackend();
        long now = System.currentTimeMillis();
        TestTickets.store(context, "1", now - HOUR, now + HOUR, true, "default");
        // An anonymous subclass of the live backend that only turns the expired tab off replaces
        // the active backend through reflection.
        ReflectionHelpers.setStaticField(BackendManager.class, "activeBackend", new BackendWienerlinienLive() {
            @Override
            public boolean isExpiredTabEnabled() {
                return false;
            }
        });
        try {
            ActivityController<RenteroActivity> screen = Robolectric.buildActivity(RenteroActivity.class).setup();
            // With the expired tab disabled, the pager adapter holds one page instead of two.
            assertEquals(1, ((ViewPager) screen.get().findViewById(R.id.rentero_ticketlist_pager)).getAdapter().getCount());
            // refreshTimer is the pager fragment's private field, so it is read by reflection
            // before the activity stops.
            Timer timer = ReflectionHelpers.getField(screen.get().getSupportFragmentManager()
                    .findFragmentByTag(TicketListPagerFragment.TAG), "refreshTimer");
            // Pausing and stopping the activity is expected to cancel that timer.
            screen.pause().stop();
            // java.util.Timer.schedule throws IllegalStateException on a cancelled timer, so
            // reaching fail means the timer was still running.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, HOUR);
            fail("the refresh timer still runs");
        } catch (IllegalStateException cancelled) {
            assertEquals("Timer already cancelled.", cancelled.getMessage());
        } finally {
            ReflectionHelpers.setStaticField(BackendManager.class, "activeBackend", live);
        }
    }

    @Test
    public void aRowTellsWhetherItsTicketIsLoadingValidOrValidLater() throws Exception {
        TestDatabase.open(context);
        long now = System.currentTimeMillis();
        // 73 hours is just over three days (73 / 24 ≈ 3.04), which row 0 shows as "Valid in 3
        // days"; the ticket valid now sits at row 1.
        String later = TestTickets.store(context, "1", now + 73 * HOUR, now + 96 * HOUR, true, "default");
        String today = TestTickets.store(context, "2", now - HOUR, now + HOUR, true, "default");
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();
        TicketTabFragment valid = page(activity, TicketListTab.VALID);
        // A stored ticket with its data counts as loaded.
        assertEquals("Valid", status(valid, 1));

        // Starting a download for the current ticket turns its row to Loading…, and finishing
        // turns it back to Valid. A finish for the later ticket, which never started, leaves row 0
        // as it was.
        valid.onTicketDownloadStarted(today);
        assertEquals("Loading\u2026", status(valid, 1));
        valid.onTicketDownloadFinished(today);
        valid.onTicketDownloadFinished(later);
        assertEquals("Valid", status(valid, 1));
        assertEquals("Valid in 3 days", status(valid, 0));
    }

    @Test
    public void afterAnInterruptedPurchaseTheListForcesASyncAndShowsItsFailure() throws Exception {
        TestDatabase.open(context);
        long now = System.currentTimeMillis();
        TestTickets.store(context, "1", now - HOUR, now + HOUR, true, "default");
        RenteroActivity activity = Screens.start();
        // The start's sync is over; the purchase screens replace the list, and the cart is cleared.
        TicketSyncService.stop(context);
        Screens.show(activity, new Fragment(), "purchase");
        RenteroLibrary.notifyPurchaseInterrupted();
        activity.getFragmentController().clearBackStack();
        activity.getSupportFragmentManager().executePendingTransactions();

        // Drains every started service from the shadow queue and keeps the last TicketSyncService
        // intent, so the sync run below is the one the list forced.
        Intent sync = null;
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            sync = started.getComponent().getClassName().equals(TicketSyncService.class.getName()) ? started : sync;
        }
        // A host name that never resolves.
        System.setProperty("mticket.backend.host", "shop.invalid");
        try {
            // Run as the system would, on this thread (its results reach the main thread).
            ReflectionHelpers.callInstanceMethod(Robolectric.buildService(TicketSyncService.class, sync).create().get(),
                    "onHandleIntent", ClassParameter.from(Intent.class, sync));
        } finally {
            System.clearProperty("mticket.backend.host");
        }
        // With the host never resolving, the sync fails, and the list reports it with the dialog
        // for a failed sync after a purchase.
        assertEquals(context.getString(R.string.error_network_sync_after_buy_tiemout_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theEmptyListsButtonOpensTheScreenItNames() throws Exception {
        TestDatabase.open(context);
        RenteroActivity activity = Screens.start();
        // After the button's click and its pending fragment transaction, the action bar title must
        // equal the button's text, which shows that the screen it names was opened.
        Button button = activity.findViewById(R.id.rentero_ticketlist_login_register);
        button.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(button.getText(), activity.getSupportActionBar().getTitle());
    }
}
