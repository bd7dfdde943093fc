/*
 * Drives RenteroActivity under Robolectric through its start screen, every ScreenAction sent
 * through RenteroLibrary, the chain of back presses, navigation asked for after the state is
 * saved, and the browser's done link that delivers a result to a fragment after the activity is
 * recreated. setUp opens the test database before any activity is built. The @After method stops
 * the three sync services so none keeps running into the next test. Each check goes through
 * shown(), which runs pending fragment transactions first so the container lookup sees the latest
 * navigation.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.products.ProductListPagerFragment;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.fragment.credentials.CredentialsChangeFragment;
import de.rendavia.mticket.fragment.customer.CustomerDataFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.receipt.RequestReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.model.UrlAction;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.util.GsonProvider;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.EnumMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app shell: start, screen actions, back, deferred navigation and the browser's return.
 */
@RunWith(RobolectricTestRunner.class)
public class RenteroActivityTest {

    /**
     * The application context, shared by setup, teardown and the package manager lookup of the
     * done link.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A screen that records the result it gets. */
    public static class ResultScreen extends Fragment {
        public int requestCode;
        public int resultCode;
        public Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Opened before every test because building the activity loads its start screen.
        TestDatabase.open(context);
    }

    @After
    public void stopServices() {
        // Stopped after each test whether or not the activity started them; stopping a service
        // that isn't running is harmless here.
        ManifestSyncService.stop(context);
        TicketSyncService.stop(context);
        TicketDownloadService.stop(context);
    }

    private static Fragment shown(RenteroActivity activity) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Fragment commits run later on the main thread; without this the lookup could still
        // return the fragment that was shown before the last navigation.
        fragments.executePendingTransactions();
        return fragments.findFragmentById(R.id.rentero_fragment_container);
    }

    @Test
    public void startShowsTheTicketListWithItsNavigation() {
        // setup() creates, starts and resumes the activity, so the start screen and its action bar
        // are in place.
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();

        assertTrue(shown(activity) instanceof TicketListPagerFragment);
        assertEquals(activity.getString(R.string.headline_purchases), activity.getSupportActionBar().getTitle());
        Button action = (Button) activity.findViewById(R.id.rentero_navigation_button);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals(activity.getString(R.string.button_buy_start), action.getText().toString());
    }

    @Test
    public void eachScreenActionShowsItsScreen() {
        // EnumMap iterates in enum declaration order, so the screens are dispatched in a fixed
        // order; ENTER_TAB is expected to land on the ticket list as well.
        Map<ScreenAction, Class<?>> screens = new EnumMap<>(ScreenAction.class);
        screens.put(ScreenAction.SHOW_PRODUCT_SCREEN, ProductFragment.class);
        screens.put(ScreenAction.SHOW_INFO_SCREEN, InfoOptionFragment.class);
        screens.put(ScreenAction.SHOW_LOGIN_SCREEN, LoginFragment.class);
        screens.put(ScreenAction.SHOW_PERSONAL_DATA_SCREEN, CustomerDataFragment.class);
        screens.put(ScreenAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN, CredentialsChangeFragment.class);
        screens.put(ScreenAction.SHOW_PRODCUT_LIST_SCREEN, ProductListPagerFragment.class);
        screens.put(ScreenAction.SHOW_TICKET_LIST_SCREEN, TicketListPagerFragment.class);
        screens.put(ScreenAction.SHOW_REQUEST_RECEIPT, RequestReceiptFragment.class);
        screens.put(ScreenAction.SHOW_DASHBOARD, DashboardFragment.class);
        screens.put(ScreenAction.ENTER_TAB, TicketListPagerFragment.class);
        // Only created, not started or resumed: dispatching a screen action must work at that
        // stage too.
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class).create().get();

        for (Map.Entry<ScreenAction, Class<?>> screen : screens.entrySet()) {
            Bundle extras = new Bundle();
            // The key has to be the exact extra name that RenteroLibrary reads the action from.
            extras.putSerializable("de.rendavia.mticket.RenteroLibrary.ACTION", screen.getKey());
            RenteroLibrary.dispatchAction(activity, extras, false);

            assertEquals(screen.getKey().name(), screen.getValue(), shown(activity).getClass());
            // The size stays 1 after every dispatch, so showing one screen after another doesn't
            // stack their entries on the back stack.
            assertEquals(1, activity.getFragmentController().getBackStackSize());
        }
    }

    @Test
    public void backAsksTheHandlerThenPopsThenFinishes() {
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();
        FragmentNavigator navigator = activity.getFragmentController();
        // Pushes a plain page on top of the ticket list, which gives a back stack of one entry.
        navigator.navigateTo(new Fragment(), null, true, "page");
        shown(activity);
        // A back handler that always reports it can go back itself, like a web view with history.
        Availability webHistory = new Availability() {
            @Override
            public boolean isAvailable() {
                return true;
            }
        };

        activity.setBackHandler(webHistory);
        activity.onBackPressed();
        shown(activity);
        // While the handler is set it takes the back press, so the page stays and the back stack
        // is still 1.
        assertEquals(1, navigator.getBackStackSize());

        activity.clearBackHandler(webHistory);
        activity.onBackPressed();
        // With the handler cleared, back pops the page and returns to the ticket list without
        // finishing.
        assertTrue(shown(activity) instanceof TicketListPagerFragment);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // With nothing left to pop, back finishes the activity, and the test asserts result code
        // 3.
        assertEquals(3, shadowOf(activity).getResultCode());
    }

    @Test
    public void navigationAfterTheStateIsSavedRunsOnResume() {
        ActivityController<RenteroActivity> controller = Robolectric.buildActivity(RenteroActivity.class).setup();
        RenteroActivity activity = controller.get();
        // After pause and saveInstanceState, a normal fragment commit would throw
        // IllegalStateException, so navigateTo has to hold the navigation back.
        controller.pause().saveInstanceState(new Bundle());

        Fragment page = new Fragment();
        activity.getFragmentController().navigateTo(page, null, true, "page");
        shown(activity);
        // The navigation has been recorded but not carried out.
        assertFalse(page.isAdded());

        controller.resume();
        assertSame(page, shown(activity));
        // Resuming carries out the held navigation exactly once: the page is shown and the back
        // stack is 1, not 2.
        assertEquals(1, activity.getFragmentController().getBackStackSize());
    }

    @Test
    public void theBrowsersDoneLinkReachesTheFragmentAfterRecreation() {
        ActivityController<RenteroActivity> controller = Robolectric.buildActivity(RenteroActivity.class).setup();
        RenteroActivity activity = controller.get();
        activity.getFragmentController().navigateTo(new ResultScreen(), null, true, "pay");
        ResultScreen screen = (ResultScreen) shown(activity);
        // The action carries a string parameter naming the done link and an object parameter "x".
        UrlAction action = GsonProvider.getGson().fromJson(
                "{\"url\": \"https://localhost/pay\", \"parameters\": {\"done\": \"browser_done_url\", \"x\": {}}}",
                UrlAction.class);
        Bundle extras = new Bundle();
        extras.putString("basket", "b1");

        // Request code 27 and the extras are tied to the done link. The built page URL keeps
        // "done" as a query parameter and drops the non-string "x".
        Uri page = activity.buildUrlWithSession(action, screen, 27, extras);
        Uri done = Uri.parse(page.getQueryParameter("done"));
        assertNull(page.getQueryParameter("x"));
        // The done link must resolve, as a browsable VIEW intent, to RenteroActivity itself, so
        // the browser can return to the app.
        assertEquals(RenteroActivity.class.getName(), context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, done).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);

        // Recreation destroys the activity that built the link. The fragment manager restores the
        // ResultScreen in the new one, so the result has to reach the restored instance.
        activity = controller.recreate().get();
        // one connectivity receiver, not one more per creation
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size() <= 1);
        screen = (ResultScreen) shown(activity);
        // A done link the activity does not know delivers nothing, so requestCode stays 0.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mticket://browser/done/unknown?code=-1")));
        assertEquals(0, screen.requestCode);
        // The real done link delivers request code 27, RESULT_OK, and the extras saved at link
        // time under EXTRA_DONE_EXTRAS.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, done));

        assertEquals(27, screen.requestCode);
        assertEquals(Activity.RESULT_OK, screen.resultCode);
        assertEquals("b1", screen.data.getBundleExtra(RenteroActivity.EXTRA_DONE_EXTRAS).getString("basket"));
        // For a done link whose last segment does not decode to a registered code, getRequestCode
        // gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, DeepLinkManager.getRequestCode(Uri.parse("mticket://browser/done/x")));
    }
}
