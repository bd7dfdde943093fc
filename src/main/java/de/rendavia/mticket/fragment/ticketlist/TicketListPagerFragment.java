/*
 * Hosts the ticket list tabs in a ViewPager and coordinates syncs, downloads and timed reloads for
 * them. onCreate starts a locked sync and registers with RenteroLibrary for purchase, sync and
 * download callbacks. onCreateView builds the pager and the login widgets. onStart picks the login
 * container or the pager, starts a sync or downloads, restores the tab and starts the refresh
 * timer, and onStop saves the tab and stops the timer. Child TicketListFragments register as
 * refresh listeners: the callbacks reload them through notifyRefreshListeners, and their pending
 * times decide when the timer next fires.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.PurchaseListener;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.TicketDownloadListener;
import de.rendavia.mticket.TicketMetaListener;
import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.buyticket.voucher.VoucherFragment;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.fragment.register.RegisterFragment;
import de.rendavia.mticket.fragment.task.TaskFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rentero.mobile.android.wienerlinien.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Pager of ticket list tabs. When no tickets are stored and no usable login exists, it shows a
 * login container instead. Purchase, sync and download callbacks drive the refresh indicator and
 * reload the child lists.
 */
public class TicketListPagerFragment extends TicketBaseFragment
    implements ViewPager.OnPageChangeListener, View.OnClickListener, PurchaseListener, TicketDownloadListener, TicketMetaListener, TicketListContainerFragment {

    public static final String TAG = TicketListPagerFragment.class.getSimpleName();

    /**
     * Argument key read in onCreateView. When true, onStart forces a full sync, and a failed sync
     * then shows an error dialog.
     */
    public static final String KEY_PURCHASE_INTERRUPTED =
        TicketListPagerFragment.class.getName() + "key_purchase_interrupted";

    /**
     * Saved in onSaveInstanceState and restored in onCreate. While true, onStart ignores the tab
     * requested through the arguments.
     */
    private static final String KEY_DID_SELECT_TAB = TicketListPagerFragment.class.getName() + ".DID_SELECT_TAB";

    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);

    /**
     * Visible only in onStart's list branch. onStop reads its current page to remember the tab,
     * and onStart sets the page from the remembered or requested tab.
     */
    private ViewPager ticketPager;

    /**
     * Translates between page positions and TicketListTab values: getTab in onStop and
     * onPageSelected, indexOfTab in onStart.
     */
    private TicketPagerAdapter pagerAdapter;

    /**
     * Compared in onPageSelected, so analytics fire only when the selected tab differs from this
     * value.
     */
    private TicketListTab currentTab;

    /**
     * Holds the register, backend-change and voucher buttons; onStart shows either this container
     * or the pager.
     */
    private ViewGroup loginContainer;

    private Button registerButton;

    private Button changeBackendButton;

    private Button voucherButton;

    /**
     * Assigned in onCreateView, so it stays null until the first view is built.
     */
    private TicketStore ticketStore;

    /**
     * A java.util.Timer runs its task on its own background thread, not the UI thread; the field
     * is null until the first scheduleRefresh.
     */
    private Timer refreshTimer;

    /**
     * Package-private so ErrorDialogOkListener can clear it. It is set by onPurchaseInterrupted
     * and cleared by a finished sync or by that dialog's OK button.
     */
    boolean purchaseInterrupted = false;

    /**
     * Drives the visibility of the refresh menu item. It is false while the login container is
     * shown.
     */
    private boolean refreshEnabled;

    /**
     * Child lists added through addRefreshListener. Each supplies a pending refresh time to
     * nextRefreshTime and is reloaded by notifyRefreshListeners.
     */
    private final ArrayList<TicketListFragment> refreshListeners = new ArrayList<>();

    /**
     * Restored in onCreate and written back in onSaveInstanceState. It starts false, so a new
     * fragment honours the tab argument.
     */
    private boolean didSelectTab = false;

    /**
     * Holds the latest purchase confirmation dialog so that onAllTicketDownloadsFinished and
     * onDestroy can dismiss it; each purchase replaces it.
     */
    private ProgressDialog progressDialog;

    /**
     * The framework uses this constructor when it recreates the fragment. It sets no arguments, so
     * onCreateView and onStart skip their argument reads.
     */
    public TicketListPagerFragment() {
    }

    /**
     * The parameter only selects this overload. The bundle carries KEY_PURCHASE_INTERRUPTED with
     * the value false.
     */
    public TicketListPagerFragment(byte purchaseInterrupt) {
        // Because the stored value is false, onCreateView's OR leaves purchaseInterrupted
        // unchanged for a fragment built this way.
        Bundle bundle = new Bundle();
        bundle.putBoolean(TicketListPagerFragment.KEY_PURCHASE_INTERRUPTED, false);
        setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, didSelectTab keeps its false initial value.
        if (savedInstanceState != null) {
            didSelectTab = savedInstanceState.getBoolean(KEY_DID_SELECT_TAB, false);
        }

        // Starts a locked sync as soon as the fragment is created, before any view exists.
        // setRefreshing tolerates a missing navigation controller.
        syncTickets(true);
        // Without this call the framework would not call the menu callbacks that add and toggle
        // the refresh and cart items.
        setHasOptionsMenu(true);

        BackendManager.getActiveBackend();
        Backend.isShopEnabled();
        // These registrations are undone only in onDestroy, so callbacks can arrive while the view
        // is gone.
        RenteroLibrary.addPurchaseListener(this);
        RenteroLibrary.addSyncResultListener(this);
        RenteroLibrary.addTicketDownloadListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Created here and used by onStart for hasTickets, so onStart depends on this view having
        // been built.
        ticketStore = new TicketStore(getActivity(), DatabaseHelper.getInstance(getActivity()));

        // The view is inflated without attaching it; the framework adds the returned view to the
        // container.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_ticketlist_pager, container, false);
        ticketPager = (ViewPager) view.findViewById(R.id.rentero_ticketlist_pager);
        // The child fragment manager makes each tab page a child of this fragment, which is how a
        // page reaches it as its parent container.
        pagerAdapter = new TicketPagerAdapter(this.getActivity(), this.getChildFragmentManager());

        // A limit of 2 keeps every one of the three tab pages alive while swiping, so no list is
        // torn down and rebuilt.
        ticketPager.setOffscreenPageLimit(2);
        // The adapter is installed before the listener, and no page is chosen until onStart.
        ticketPager.setAdapter(pagerAdapter);
        // Page changes come back to onPageSelected, which keeps currentTab and analytics in step.
        ticketPager.addOnPageChangeListener(this);

        // Arguments are absent when the no-arg constructor is used; purchaseInterrupted then keeps
        // its current value.
        if (getArguments() != null) {
            // The OR keeps a true value already set by onPurchaseInterrupted when the view is
            // rebuilt with a false argument.
            purchaseInterrupted |= getArguments().getBoolean(KEY_PURCHASE_INTERRUPTED, false);
        }

        loginContainer = (ViewGroup) view.findViewById(R.id.rentero_ticketlist_login);
        // The buttons are looked up inside the login container because they belong to it.
        registerButton = (Button) loginContainer.findViewById(R.id.rentero_ticketlist_login_register);
        registerButton.setOnClickListener(this);
        changeBackendButton = (Button) loginContainer.findViewById(R.id.rentero_ticketlist_login_change_backend);
        voucherButton = (Button) loginContainer.findViewById(R.id.rentero_ticketlist_voucher_button);

        BackendManager.getActiveBackend();
        Backend.isVoucherEnabled();
        // The voucher and backend-change buttons are always hidden, so register is the only login
        // button visible on screen.
        voucherButton.setVisibility(View.GONE);
        registerButton.setOnClickListener(this);
        changeBackendButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_purchases);
        BackendManager.getActiveBackend();
        Backend.isShopEnabled();
        Backend.isPurchaseDisabled();
        getNavigationController().hideActionButton();
        // The old action button is hidden and replaced by the buy button with its
        // TicketListBuyClickListener, which is then shown.
        getNavigationController().setActionButton(getString(R.string.button_buy_start), new TicketListBuyClickListener(this));
        getNavigationController().setActionButtonVisible(true);

        RenteroLibrary.getJourneyPlannerIntent();
        BackendManager.getActiveBackend();
        Backend.isJourneyPlannerEnabled();
        // The journey planner button is always hidden before update() applies the navigation
        // changes.
        getNavigationController().hideJourneyPlannerButton();
        getNavigationController().update();
    }

    /**
     * Pages use this, through TicketListContainerFragment, to reach the activity's TaskFragment
     * and with it the shared cart.
     */
    public final TaskFragment getPurchaseSession() {
        return mActivity.getTaskFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Login is shown only when nothing is stored and either the auth type is not
        // USER_PASSWORD/TCONNECT or no credentials are stored. Any stored ticket always shows the
        // list.
        MobileShopAuthType authType = CacheCleaner.getAuthType(getContext());
        // Example: with no stored tickets, USER_PASSWORD auth and stored credentials, the list
        // shows; the same case without credentials shows the login.
        if (!ticketStore.hasTickets() && (authType != MobileShopAuthType.USER_PASSWORD && authType != MobileShopAuthType.TCONNECT
            || !CacheCleaner.hasStoredCredentials(getContext()))) {
            refreshEnabled = false;
            loginContainer.setVisibility(View.VISIBLE);
            ticketPager.setVisibility(View.GONE);

            // Tabs and tab strip are hidden so that no ticket tabs appear over the login form.
            getNavigationController().hideTabs();
            getNavigationController().hideTabStrip();
        }
        else {

            refreshEnabled = true;
            loginContainer.setVisibility(View.GONE);
            ticketPager.setVisibility(View.VISIBLE);

            // Sampled before this fragment starts a sync of its own, so it tells whether another
            // sync was already running.
            boolean syncScheduled = TicketSyncService.isRunning(getActivity().getApplicationContext());
            // An interrupted purchase or a due server-clock sync forces a full sync. Otherwise
            // only downloads run, and only while no sync is running.
            if (purchaseInterrupted || ServerClock.isSyncDue(getActivity().getApplicationContext())) {
                if (syncScheduled) {
                    // Sync already running -> wait for it
                    trySyncTickets();
                } else {
                    // no sync running -> run our sync
                    syncTickets(true);
                }
            }
            else {
                trySyncTickets();
            }
            // Runs after the branch above, so it overrides the true set by syncTickets with the
            // state sampled earlier.
            setRefreshing(syncScheduled);
            // Falls back to VALID (code 0) when nothing is stored. A stored code that matches no
            // tab makes fromCode return null and is also replaced by VALID.
            TicketListTab lastActiveTab = TicketListTab.fromCode(Prefs.getValue(getActivity(),
                MobileShopPrefKey.LAST_ACTIVE_TAB, TicketListTab.VALID.getCode()).intValue());
            if (lastActiveTab == null) {
                lastActiveTab = TicketListTab.VALID;
            }
            // -1 means the caller requested no tab.
            if (!didSelectTab && getArguments() != null) {
                int tabCode = getArguments().getInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", -1);
                if (tabCode != -1) {
                    // Unlike the stored code, a requested code that matches no tab is not replaced
                    // by VALID; the null value goes on to indexOfTab and currentTab.
                    lastActiveTab = TicketListTab.fromCode(tabCode);
                }
            }
            // A negative index is clamped to page 0 below.
            final int tabIndex = ((TicketPagerAdapter) ticketPager.getAdapter()).indexOfTab(lastActiveTab);

            // Update tab member directly in order to prevent tab change event
            currentTab = lastActiveTab;
            // Example: a tab at index 1 opens page 1, and an index of -1 opens page 0.
            ticketPager.setCurrentItem(tabIndex < 0 ? 0 : tabIndex);

            getNavigationController().showTabs();
            getNavigationController().showTabStrip();
            // The timer is started only in the list branch; the login view has nothing to refresh.
            scheduleRefresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_DID_SELECT_TAB, didSelectTab);
    }

    @Override
    public void onStop() {
        // The tab strip is hidden on stop because onStart shows it again in the list branch.
        getNavigationController().hideTabStrip();

        // store last active tab
        final int tabIdx = ticketPager.getCurrentItem();
        final TicketPagerAdapter adapter = (TicketPagerAdapter) ticketPager.getAdapter();
        final TicketListTab ticketListTab = adapter.getTab(tabIdx);

        // The tab code written here is read back by the next onStart.
        Prefs.put(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, Integer.valueOf(ticketListTab.getCode()));

        getNavigationController().hideTabStrip();
        // onStart schedules the refresh again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Only delegates; the timer and the listeners stay until onStop and onDestroy.
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Mirrors the three registrations made in onCreate.
        RenteroLibrary.removeSyncResultListener(this);
        RenteroLibrary.removePurchaseListener(this);
        RenteroLibrary.removeTicketDownloadListener(this);
        // A callback after onStop may have scheduled the refresh or shown the purchase dialog.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The list is reachable without login; onStart shows the login container itself.
     */
    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The item's visibility follows refreshEnabled as last set by onStart; a missing item is
        // skipped.
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        if (refreshItem != null) {
            refreshItem.setVisible(refreshEnabled);
        }

        MenuItem cartItem = menu.findItem(R.id.action_cart);
        if (cartItem != null) {
            if (mActivity.getTaskFragment() != null) {
                mActivity.getTaskFragment().getCart().getItemCount();
            }
            BackendManager.getActiveBackend();
            Backend.isCartEnabled();

            // Always hidden here, whatever the cart holds.
            cartItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the refresh and cart items whose visibility onPrepareOptionsMenu then sets.
        inflater.inflate(R.menu.ticketlist, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // A manual refresh syncs without the lock, unlike the start-up sync.
            syncTickets(false);
        }
        else if (item.getItemId() == R.id.action_cart) {
            // When this list was opened from the summary, going back returns there rather than
            // pushing a second summary.
            if (this.getTargetFragment() instanceof SummaryFragment) {
                this.getEosFragmentManager().popBackStack();
            }
            else {
                // Otherwise a new summary is pushed with the activity's TaskFragment, so it shows
                // the shared cart.
                this.startFragment(new SummaryFragment(mActivity.getTaskFragment()), SummaryFragment.TAG);
            }
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        // True marks the refresh and cart selections as handled; other items go to the base class.
        return true;
    }

    /**
     * At most one timer runs. The previous one is cancelled first, and each firing calls this
     * again through UiRefreshRunnable, forming a chain.
     */
    final void scheduleRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // A cancelled Timer accepts no new tasks, so a new one is made on every call.
        refreshTimer = new Timer();
        // If the computed date is already past, Timer.schedule runs the task straight away.
        final Date nextRefreshTime = nextRefreshTime();
        refreshTimer.schedule(new RefreshTimerTask(this), nextRefreshTime);
    }

    /**
     * Called after a finished sync, a finished meta download and a purchase; each registered list
     * reloads itself, in registration order.
     */
    protected final void notifyRefreshListeners() {
        for (TicketListFragment fragment : refreshListeners) {
            fragment.reloadTickets();
        }
    }

    /**
     * Picks the earliest pending time among the lists, capped at one day ahead. Example: at 10:00,
     * lists reporting 10:30 and -1 give 10:30 today. If all report -1, the timer fires tomorrow at
     * 10:00.
     */
    private Date nextRefreshTime() {
        final Locale locale = Locale.getDefault();
        final Calendar nextRefreshTime = Calendar.getInstance(locale);
        // Now plus one day is the upper bound, and the lists' times are epoch milliseconds
        // compared against it.
        nextRefreshTime.add(Calendar.DAY_OF_MONTH, 1);
        long nextRefreshTs = nextRefreshTime.getTimeInMillis();
        // An empty listener list leaves the one-day bound in place.
        for (TicketListFragment fragment : refreshListeners) {
            // Each list is asked afresh on every call, so a list whose tickets changed reports its
            // new time.
            final long refreshTime = fragment.getNextRefreshTime();
            // -1 means the list has no pending refresh time
            if (refreshTime != -1L &&
                refreshTime < nextRefreshTs) {
                nextRefreshTs = refreshTime;
            }
        }
        return new Date(nextRefreshTs);
    }

    /**
     * lock is passed through unchanged. The indicator is switched on even when no sync was started
     * (result false).
     */
    private boolean syncTickets(boolean lock) {
        // RenteroLibrary decides whether a sync starts and reports it; the third argument is
        // always false from this class.
        boolean syncPerformed = RenteroLibrary.syncTickets(getActivity(), lock, false);
        setRefreshing(true);
        return syncPerformed;
    }

    /**
     * Short-circuits: no download starts, and false is returned, while the sync service runs.
     */
    private boolean trySyncTickets() {
        return !TicketSyncService.isRunning(getActivity()) &&
            RenteroLibrary.downloadAllTickets(getActivity());
    }

    /**
     * Setup reload indicator in action bar
     */
    private void setRefreshing(boolean isRefreshing) {
        // Callbacks can arrive after detachment, when there is no navigation controller.
        if (getNavigationController() != null) {
            getNavigationController().setRefreshing(isRefreshing);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rentero_ticketlist_login_register) {
            Analytics.track();
            // The registration form's onSaved stores credentials and marks the app authenticated
            // before popping back, so the next onStart may show the list.
            getEosFragmentManager().showFragment(new RegisterFragment(mActivity.getTaskFragment()), null, RegisterFragment.TAG);
        }
        else if (v.getId() == R.id.rentero_ticketlist_login_change_backend) {
            // The backend chooser needs a RenteroActivity, which BackendChoiceListener and
            // BackendChangeTask use.
            if (!(getActivity() instanceof RenteroActivity)) {
                throw new IllegalStateException("Activity must be a intsance of " + RenteroActivity.TAG);
            }
            final RenteroActivity activity = (RenteroActivity) getActivity();
            // The chooser dialog reports the selection to BackendChoiceListener, which keeps this
            // fragment and the activity.
            BackendManager.createBackendChooser(activity,
                activity.getString(R.string.dialog_backend_choice), new BackendChoiceListener(this, activity)).show();
        }
        else if (v.getId() == R.id.rentero_ticketlist_voucher_button) {
            // The voucher screen gets the shared cart from the activity's TaskFragment and is
            // shown through the activity's fragment controller.
            final VoucherFragment currentFragment = new VoucherFragment(mActivity.getTaskFragment());
            currentFragment.initArguments().putString("origin", "direct");
            mActivity.getFragmentController().showFragment(currentFragment, null, ProductFragment.logTag);
        }
    }

    @Override
    public void onTicketSyncFinished(boolean success) {
        setRefreshing(false);
        purchaseInterrupted = false;
        notifyRefreshListeners();

        // Downloads follow the reload and start only if the sync service no longer reports itself
        // as running.
        trySyncTickets();

    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        setRefreshing(false);

        // Shown only after an interrupted purchase. The flag stays set until OK is pressed, so
        // each further failure shows the dialog again.
        if (purchaseInterrupted) {
            final String title = getActivity().getString(R.string.error_network_unreachable_title);
            final String message = getActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_set, new ErrorDialogOkListener(this));
            // The dialog cannot be cancelled, so it stays open until its positive button is
            // pressed.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onTicketMetaDownloadStarted(int i) {
        setRefreshing(true);
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> ticketIds) {
        // The lists reload here while the indicator stays on; the stopped callback switches it
        // off.
        notifyRefreshListeners();
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status,
                                           List<String> ticketIds) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // Meta downloads can change the lists' refresh times, so the timer is rescheduled.
        setRefreshing(false);
        scheduleRefresh();
    }

    @Override
    public void onPurchaseFinished() {

        // The purchase callback may arrive while detached; then nothing, including the reload,
        // happens.
        if (getContext() != null) {
            // The indicator is cleared before the confirmation dialog is built.
            getNavigationController().setRefreshing(false);

            progressDialog = new ProgressDialog(getContext());
            final String title = getResources().getString(R.string.dialog_purchase_Confirmation_title);
            final String message = getResources().getString(R.string.dialog_purchase_Confirmation_message);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);

            // The dialog cannot be cancelled. It closes through this button, in
            // onAllTicketDownloadsFinished or in onDestroy.
            progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_set),
                new PurchaseDialogOkListener(this));
            progressDialog.show();

            // Must follow show(), since the dialog's content view exists only then.
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
            // A badge drawable from resources replaces the dialog's spinner drawable.
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.rentero_ic_badge_check_mask);
            // The replacement is drawn at the size of the spinner it replaces.
            drawable.setBounds(progressBar.getIndeterminateDrawable().getBounds());
            progressBar.setIndeterminateDrawable(drawable);

            // With the dialog showing, the lists reload, the timer is rescheduled from their new
            // times and downloads start unless a sync runs. onAllTicketDownloadsFinished later
            // closes the dialog.
            notifyRefreshListeners();
            scheduleRefresh();
            trySyncTickets();
        }
    }

    @Override
    public void onPurchaseInterrupted() {
        // Only records the interruption; the forced sync waits for the next onStart.
        purchaseInterrupted = true;
    }

    /**
     * There is no duplicate check: a fragment added twice is reloaded twice.
     */
    public final void addRefreshListener(final TicketListFragment fragment) {
        refreshListeners.add(fragment);
    }

    public final void removeRefreshListener(final TicketListFragment fragment) {
        // ArrayList.remove drops only the first equal entry, so a fragment added twice needs two
        // removals.
        refreshListeners.remove(fragment);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int position) {
        // The position comes from the pager and is mapped to a tab through the same adapter that
        // onStart uses.
        final TicketListTab selectedTab = pagerAdapter.getTab(position);
        // onStart sets currentTab before setCurrentItem, so restoring the tab does not reach
        // tracking.
        if (selectedTab != currentTab) {
            currentTab = selectedTab;
            // Each tab has its own tracking call; a tab value without a case is ignored.
            switch (selectedTab) {
                case VALID:
                    Analytics.track();
                    break;
                case CREDIT:
                    Analytics.track();
                    break;
                case EXPIRED:
                    Analytics.track();
                    break;
            }

        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Single-ticket download events are not used; only the all-finished event matters here.
     */
    @Override
    public void onTicketDownloadStarted(String ticketId) {
    }

    @Override
    public void onTicketDownloadFinished(String ticketId) {
    }

    @Override
    public void onTicketDownloadFailed(String ticketId, int status) {
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // isShowing skips a dialog already closed through its OK button; a null reference means no
        // purchase dialog was made.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
