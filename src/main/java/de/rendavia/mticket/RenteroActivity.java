/*
 * Hosts the app's main screen on top of the drawer and tab-bar base activity. It keeps a
 * TaskFragment under a fixed tag and routes navigation through the inherited FragmentNavigator. On
 * a fresh start, and later for intents that are not view intents, library launch data is
 * dispatched. View intents carry voucher links and deep-link returns, which DeepLinkManager maps
 * back to the fragment that opened the browser. Lifecycle callbacks switch deferred fragment
 * commits on in onPause and onSaveInstanceState and off in onResumeFragments, pair the messages
 * listener between onStart and onStop, and stop the sync services in onDestroy.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.OnSessionChangedListener;
import de.rendavia.android.libesp.SessionStateListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.buyticket.products.ProductListFragment;
import de.rendavia.mticket.buyticket.products.ProductListPagerFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.cookie.SessionCookieHandler;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.fragment.message.list.MessageFragment;
import de.rendavia.mticket.fragment.task.TaskFragment;
import de.rendavia.mticket.fragment.web.WebViewFragment;
import de.rendavia.mticket.fragment.web.info.InformationFragment;
import de.rendavia.mticket.inspection.ActivityCallback;
import de.rendavia.mticket.inspection.InspectionInfo;
import de.rendavia.mticket.inspection.InspectionMonitor;
import de.rendavia.mticket.model.UrlAction;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.options.ServiceOptionFragment;
import de.rendavia.mticket.magnes.MagnesPaymentCodes;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.receiver.ConnectivityChangeReceiver;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.JsonHelper;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.util.UrlUtils;
import de.rendavia.mticket.view.ProgressBarHandler;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RenteroActivity extends RenteroFragmentActivity implements ActivityCallback, ResultCallback, MessagesListener,
        UnauthorizedListener, HttpErrorListener {

    /**
     * Shared extra key: EXTRA_DONE_EXTRAS and EXTRA_PAYMENT_BUNDLE are the same string, so all
     * three read and write one entry of an intent.
     */
    public static final String EXTRA_DATA = RenteroActivity.class.getName() + ".DATA";

    /**
     * The route data of a returned deep link (a done URL or a payment redirect), under EXTRA_DATA.
     */
    public static final String EXTRA_DONE_EXTRAS = EXTRA_DATA;

    public static final String EXTRA_PAYMENT_BUNDLE = EXTRA_DATA;

    public static final String TAG = RenteroActivity.class.getSimpleName();

    /**
     * When this is true in the launching intent, backListenerEnabled is false and a back press at
     * the root finishes the activity without asking exitGuard.
     */
    public static final String EXTRA_NO_BACK_LISTENER = RenteroActivity.class.getName() + ".NO_BACK_LISTENER";

    /**
     * Tag under which the TaskFragment is added, so that onCreate can find the restored instance
     * again.
     */
    private static final String CONTEXT_FRAGMENT_TAG = RenteroActivity.class.getName() + ".CONTEXT";

    /**
     * Key under which the library's global extras are saved in onSaveInstanceState and passed back
     * to RenteroLibrary.storeExtras on restore.
     */
    private static final String EXTRA_LIB_INTENTS = RenteroActivity.class.getName() + ".LIB_INTENTS";

    /**
     * Simple class names of the three tab screens, in this order: summary, messages, web view.
     */
    static final List<String> TAB_FRAGMENT_NAMES = new ArrayList<>(3);

    static {
        TAB_FRAGMENT_NAMES.add(SummaryFragment.class.getSimpleName());
        TAB_FRAGMENT_NAMES.add(MessageFragment.class.getSimpleName());
        TAB_FRAGMENT_NAMES.add(WebViewFragment.class.getSimpleName());
    }

    /**
     * Static, so only the first instance creates and registers these (the listeners with
     * CacheCleaner); later instances reuse them and register nothing again.
     */
    private static OnSessionChangedListener sessionListener;
    private static SessionStateListener sessionCallback;
    private static ConnectivityChangeReceiver connectivityReceiver;

    /**
     * Static, so every instance shares one guard. At the root, with the back listener on,
     * onBackPressed finishes only when the guard is null or reports itself available.
     */
    private static Availability exitGuard;

    /**
     * When set, onResumeFragments clears it, runs the TaskFragment's pending tasks and pops the
     * back stack once.
     */
    private boolean pendingFragmentAction = false;
    /**
     * True between onResumeFragments and onPause. onInspectionStarted uses it to choose a dialog
     * instead of a notification.
     */
    private boolean resumed;

    private TaskFragment taskFragment;

    private Dialog fullscreenDialog;
    // One launch dialog at a time: each show closes the one this showed before.
    private final MessageDialog launchDialog = new MessageDialog();

    private AlertDialog errorDialog;
    AlertDialog inspectionDialog;
    /**
     * Keeps one inspection from alerting twice: onInspectionStarted sets it and
     * onInspectionFinished clears it.
     */
    private boolean inspectionNotified = false;

    /**
     * Back handler supplied by a screen. While it reports itself available, onBackPressed does
     * nothing further.
     */
    private Availability backHandler;
    private boolean backListenerEnabled;

    /**
     * Created lazily by getDeepLinkHandler, or in onCreate when the saved state holds deep-link
     * data. It is null until then; routeIntent and onNewIntent check for that, but routeUri
     * requires it to exist.
     */
    private DeepLinkManager deepLinkManager;

    private InspectionMonitor inspectionMonitor;

    private NavigationController navigationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Library setup and setTheme come before super.onCreate, because a theme only applies if
        // it is set before the base class calls setContentView.
        RenteroLibrary.initialize(this);

        setTheme(ViewUtils.getThemeStyleId(this));

        super.onCreate(savedInstanceState);

        navigationController = new NavigationController(this);

        // Starts with the saved-state flag off; onSaveInstanceState reads this flag to decide
        // whether deep-link and framework state are kept.
        fragmentController.setStateSaved(false);

        if (savedInstanceState != null) {
            taskFragment = (TaskFragment) getSupportFragmentManager().findFragmentByTag(CONTEXT_FRAGMENT_TAG);

            // If the navigator cannot restore its fragments, the saved state is dropped and the
            // code below starts fresh, as on a first launch: a new TaskFragment and a new dispatch
            // of the launch data.
            if (fragmentController.restoreFragment(savedInstanceState)) {
                if (DeepLinkManager.hasState(savedInstanceState)) {
                    deepLinkManager = new DeepLinkManager(this, getSupportFragmentManager());
                    deepLinkManager.restoreState(savedInstanceState);
                }

                Bundle extras = savedInstanceState.getBundle(EXTRA_LIB_INTENTS);
                if (extras != null) {
                    RenteroLibrary.storeExtras(extras);
                }
            } else {
                savedInstanceState = null;
            }
        }

        if (savedInstanceState == null) {
            taskFragment = new TaskFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(taskFragment, CONTEXT_FRAGMENT_TAG)
                    .commit();
            // Attaches the TaskFragment at once, so it already exists when dispatchAction runs.
            getSupportFragmentManager().executePendingTransactions();

            Bundle extras = getIntent()
                    .getBundleExtra("de.rendavia.mticket.RenteroLibrary.DATA");
            if (extras == null) {
                extras = new Bundle();
            }
            // Passes true from onCreate; onNewIntent passes false for later library intents.
            RenteroLibrary.dispatchAction(this, extras, true);
        }

        Intent intent = getIntent();
        backListenerEnabled = !intent.getBooleanExtra(EXTRA_NO_BACK_LISTENER, false);

        if (sessionListener == null) {
            sessionListener = new LogoutSessionListener(this);

            CacheCleaner.registerListener(sessionListener);
        }

        if (sessionCallback == null) {
            sessionCallback = new ManifestResyncListener(this);

            CacheCleaner.registerListener(sessionCallback);
        }

        inspectionMonitor = new InspectionMonitor();
        inspectionMonitor.register(this, this);

        // Registered once, on the application context, so the receiver is not bound to this
        // activity instance.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityChangeReceiver();
            getApplicationContext().registerReceiver(
                    connectivityReceiver,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        // Backend defaults are ensured only on API level 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BackendManager.getActiveBackend().ensureDefaults();
        }

        // A voucher link stored in preferences is removed before it is handled, so it is acted on
        // once. The launching intent's data then goes through the same check.
        String voucherUri = Prefs.getString(this, MobileShopPrefKey.VOUCHER_LINK_URI, null);

        if (voucherUri != null) {
            final Uri uriFromUrl = Uri.parse(voucherUri);

            Prefs.remove(getApplicationContext(), MobileShopPrefKey.VOUCHER_LINK_URI);

            handleVoucherUri(uriFromUrl);
        }

        final Uri intentUri = getIntent().getData();

        handleVoucherUri(intentUri);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // First the voucher check runs. Then, if a DeepLinkManager exists, the returned uri is
        // matched to the fragment that routed it.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleVoucherUri(intent.getData());

            if (null != deepLinkManager) {
                Uri uri = intent.getData();

                DeepLinkTarget target = deepLinkManager.findTarget(uri);

                if (target != null) {
                    Fragment fragment = target.fragmentRef.get();

                    // The result goes to a fragment that is still referenced and attached, also on
                    // the back stack (the purchase screens defer it until resumed), using its original
                    // request code. Otherwise the link is dropped without notice.
                    if (fragment != null && fragment.getActivity() != null) {
                        final Intent responseIntent = new Intent();

                        responseIntent.putExtra(EXTRA_DATA, target.data);
                        // Also where a screen's result carries its Bundle.
                        responseIntent.putExtra(TicketBaseFragment.EXTRA_EXTRAS, target.data);
                        responseIntent.setData(uri);

                        // the result code is taken from the returned uri
                        int responseCode = DeepLinkManager.getRequestCode(uri);

                        // The result is delivered straight to the fragment rather than through the
                        // activity's result dispatch, with both extra keys holding the same route
                        // data.
                        fragment.onActivityResult(target.requestCode, responseCode, responseIntent);
                    }
                }
            }
        } else {
            // Other intents carry library actions; an intent without the library bundle is
            // ignored.
            Bundle extras = intent.getBundleExtra("de.rendavia.mticket.RenteroLibrary.DATA");

            if (extras != null) {
                RenteroLibrary.dispatchAction(this, extras, false);
            }
        }
    }

    /**
     * Acts only when the uri carries the voucher id parameter named by the resource string: it
     * clears the backend's voucher state, logs a warning and shows a long toast saying the voucher
     * feature is missing. A null uri only logs a warning.
     */
    private void handleVoucherUri(Uri uri) {
        if (uri != null) {
            if (UrlUtils.matchesParam(uri, this.getResources().getString(R.string.text_product_voucher_id))) {
                UrlUtils.stripParams(uri);

                if (UrlUtils.isSameHost(uri, BackendManager.getActiveBackend().getHostName())) {
                    BackendManager.getActiveBackend().clearVoucherState();
                }
                BackendManager.getActiveBackend().clearVoucherState();

                Logger.warn(TAG, "handleIntentUri product voucher feature is missing");
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.text_product_voucher_feature_is_missing), Toast.LENGTH_LONG).show();
            }
        } else {
            Logger.warn(TAG, "handleIntentUri IntentUri == null");
        }
    }

    @Override
    protected void onStart() {
        // The session id is saved and the manifest sync starts before super.onStart. The messages
        // listener added here is removed in onStop, so the two calls stay paired.
        SessionHelper.getInstance().saveSessionId(this);

        RenteroLibrary.syncManifest(this, true, false);

        // Schedules StartLogServiceRunnable 15000 ms later on a Handler bound to the main thread;
        // this happens on each onStart.
        new Handler().postDelayed(new StartLogServiceRunnable(this), 15000);

        RenteroLibrary.addMessagesListener(this);

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        showLaunchMessages();

        // Paired with MagnesPaymentCodes.pause in onPause and MagnesPaymentCodes.destroy in
        // onDestroy.
        MagnesPaymentCodes.resume();
    }

    /**
     * Only the first message of each kind is shown. The dialog launch message goes to the single
     * launchDialog. The fullscreen message replaces any earlier fullscreen dialog, which is
     * dismissed first so repeated resumes do not stack dialogs. The new dialog is shown before its
     * content is set, and a fresh MessageDialog binds the web message into the inflated container
     * with this activity as listener.
     */
    private void showLaunchMessages() {
        List<DashboardItem> launchMessages = SessionHelper.getInstance().filterMessages(this, "dialog_launch");
        if (launchMessages != null && launchMessages.size() != 0) {
            launchDialog.setListener(this);
            launchDialog.show(this, launchMessages.get(0));
        }

        launchMessages = SessionHelper.getInstance().filterMessages(this, "fullscreen_launch");
        if (launchMessages != null && launchMessages.size() != 0) {
            if (fullscreenDialog != null) {
                fullscreenDialog.dismiss();
            }

            fullscreenDialog = new Dialog(this, R.style.CustomFullscreenDialogTheme);
            fullscreenDialog.setCancelable(true);
            fullscreenDialog.show();

            LayoutInflater inflater = LayoutInflater.from(this);

            final LinearLayout container = (LinearLayout) inflater.inflate(R.layout.rentero_message_fullscreen_launch, null);

            fullscreenDialog.setContentView(container);

            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setListener(this);

            messageDialog.bindWebMessage(this, launchMessages.get(0), container);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        resumed = true;
        // Commits held back since onPause or onSaveInstanceState are allowed again, so pending
        // navigation is committed here and not in onResume.
        fragmentController.setDeferring(false);

        fragmentController.commitPendingNavigation();

        if (pendingFragmentAction) {
            pendingFragmentAction = false;

            taskFragment.runPendingTasks();

            fragmentController.popBackStackIfPossible();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Deferring is switched on here because fragment transactions committed after state is
        // saved would be lost.
        fragmentController.saveFragment(outState);
        fragmentController.setDeferring(true);

        outState.putBundle(EXTRA_LIB_INTENTS, RenteroLibrary.getGlobalExtras());

        // If the navigator reports its state as already saved, the deep-link state and the
        // framework's own state go into a throwaway Bundle and are not kept. The library extras
        // above are written to outState in both cases.
        Bundle tempBundle = fragmentController.isStateSaved() ? new Bundle() : outState;

        if (deepLinkManager != null)
            deepLinkManager.saveState(tempBundle);

        super.onSaveInstanceState(tempBundle);
    }

    @Override
    protected void onPause() {
        // Marks the activity as not resumed, so inspection alerts go to a notification, and defers
        // fragment commits until onResumeFragments.
        resumed = false;

        fragmentController.setDeferring(true);

        MagnesPaymentCodes.pause();

        super.onPause();
    }

    @Override
    protected void onStop() {
        RenteroLibrary.removeMessagesListener(this);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (null != this.inspectionMonitor)
            this.inspectionMonitor.release(this, this);

        // Stops the manifest sync, ticket sync and ticket download services whenever this activity
        // is destroyed.
        ManifestSyncService.stop(getApplicationContext());
        TicketSyncService.stop(getApplicationContext());
        TicketDownloadService.stop(getApplicationContext());

        MagnesPaymentCodes.destroy();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // closeDrawerIfOpen returns false when it has just closed the drawer, so that press ends
        // there; an available backHandler also consumes the press. Otherwise one back stack entry
        // is popped. At the root, the activity finishes with result code 3 unless the back
        // listener is on and exitGuard exists and reports itself unavailable.
        if (closeDrawerIfOpen() && (backHandler == null || !backHandler.isAvailable())) {
            final FragmentNavigator fragmentController = getFragmentController();

            if (fragmentController.getBackStackSize() > 0) {
                fragmentController.popBackStack();
            } else {
                if (!backListenerEnabled || exitGuard == null || exitGuard.isAvailable()) {
                    setResult(3);

                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The progress bar menu is inflated before the main menu, and its item is handed to the
        // ProgressBarHandler so loading states appear in the action bar.
        getMenuInflater().inflate(R.menu.progressbar, menu);

        MenuItem widget = menu.findItem(R.id.rentero_progressbar);
        progressBarHandler.attach(widget);

        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Info and services follow one pattern: push a new screen on the back stack if none
        // exists, pop back to an existing one if it is hidden, and do nothing if it is already
        // visible.
        if (id == R.id.rentero_main_menu_info) {
            Fragment infoOptionFragment = fragmentController.findInfoOptionFragment();

            if (infoOptionFragment == null) {
                infoOptionFragment = new InfoOptionFragment();

                fragmentController.navigateTo(infoOptionFragment, null, true, InfoOptionFragment.TAG);
            } else if (!infoOptionFragment.isVisible()) {
                fragmentController.popBackStackTo(InfoOptionFragment.TAG);
            }

            return true;
        } else if (id == R.id.rentero_main_menu_services) {
            Fragment serviceOptionFragment = fragmentController.findServiceOptionFragment();

            if (serviceOptionFragment == null) {
                serviceOptionFragment = new ServiceOptionFragment();

                fragmentController.navigateTo(serviceOptionFragment, null, true, ServiceOptionFragment.TAG);
            } else if (!serviceOptionFragment.isVisible()) {
                fragmentController.popBackStackTo(ServiceOptionFragment.TAG);
            }


            return true;
        } else if (id == R.id.rentero_main_menu_buy) {
            Fragment productListFragment = fragmentController.findProductListFragment();

            // Starts a fresh purchase flow: the back stack and the backend buy state are cleared,
            // then the product pager, marked with origin "direct", replaces the current screen.
            if (productListFragment == null) {

                fragmentController.clearBackStack();

                BackendManager.getActiveBackend().resetBuyState();

                ProductListPagerFragment productListPagerFragment = new ProductListPagerFragment(this.taskFragment);
                Bundle args = productListPagerFragment.initArguments();
                args.putString("origin", "direct");

                fragmentController.replaceFragmentWithBackStack(productListPagerFragment, ProductListPagerFragment.TAG);
            } else if (!productListFragment.isVisible()) {
                fragmentController.popBackStackTo(ProductListFragment.TAG);
            }

            return true;
        } else if (id == R.id.rentero_main_menu_purchases) {
            FragmentNavigator fragmentController = getFragmentController();

            // Clearing the back stack returns to the root screen; nothing new is pushed.
            fragmentController.clearBackStack();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onUnauthorized() {
        // Only user/password sessions are marked unauthenticated; the 401 error dialog is shown
        // for every auth type.
        if (CacheCleaner.getAuthType(RenteroActivity.this) == MobileShopAuthType.USER_PASSWORD) {
            CacheCleaner.setAuthenticated(RenteroActivity.this, false);
        }
        ErrorDialogFactory.createErrorBuilder(this, new HttpResponseStatus(401)).show();
    }

    @Override
    public final void onHttpError(HttpResponseStatus status) {
        onRequestError(status);
    }

    /**
     * Shows the login screen for the shared cart, on the back stack.
     */
    public final void requestLogin() {
        fragmentController.navigateTo(new LoginFragment(taskFragment), null, true, LoginFragment.TAG);
    }

    @Override
    public final void onComplete() {
    }

    @Override
    public final void onCancel() {
        // Cancel only closes the fullscreen launch dialog; onComplete does nothing.
        if (fullscreenDialog != null && fullscreenDialog.isShowing())
            fullscreenDialog.dismiss();
    }

    @Override
    public final void refreshLaunchMessages() {
        showLaunchMessages();
    }

    @Override
    public final void onRequestError(final HttpResponseStatus status) {
        progressBarHandler.setHidden(true);
        progressBarHandler.setSpinning(false);

        // Stops the product screen's loading state only when that screen exists and is visible.
        if (fragmentController != null && fragmentController.findProductFragment() != null &&
                fragmentController.findProductFragment().isVisible()) {
            fragmentController.findProductFragment().setLoading(false);
        }

        // While an error dialog is showing, later errors are not shown, so a burst of failures
        // yields one dialog.
        if (errorDialog == null || !errorDialog.isShowing())
            errorDialog = ErrorDialogFactory.createErrorBuilder(this, status)
                    .show();
    }

    @Override
    public final void onInspectionStarted(final InspectionInfo info) {
        // The first ticket in the store decides the text and the action. With a ticket, the dialog
        // gets a show-ticket button, or the notification opens RenteroTicketActivity for that
        // ticket id. Without one, the logged-out text is used and the notification reopens
        // RenteroActivity. The flag is set even when no alert was sent, so later starts stay
        // silent until onInspectionFinished.
        if (!inspectionNotified) {
            TicketStore ticketStore = new TicketStore(this, DatabaseHelper.getInstance(this));

            List<Ticket> tickets = ticketStore.getTickets();
            Ticket ticket = null;
            String text;

            if (tickets.size() > 0) {
                ticket = tickets.get(0);
            }

            if (resumed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                if (ticket != null) {
                    String ticketId = ticket.getId();

                    text = getString(R.string.dialog_ticket_inspection_in_progress_loggedin);

                    builder.setNeutralButton(R.string.dialog_ticket_inspection_in_progress_show,
                            new ShowTicketClickListener(this, ticketId));
                } else {
                    text = getString(R.string.dialog_ticket_inspection_in_progress_loggedout);
                }

                builder.setTitle(R.string.dialog_ticket_inspection_in_progress_title);
                builder.setMessage(text);
                builder.setPositiveButton(R.string.dialog_set, new DismissDialogClickListener(this));

                inspectionDialog = builder
                        .create();

                inspectionDialog.show();
            } else {
                Intent intent;

                if (ticket != null) {
                    intent = new Intent(this, RenteroTicketActivity.class)
                            .putExtra("ticket", ticket.getId());

                    text = getString(R.string.dialog_ticket_inspection_in_progress_loggedin);
                } else {
                    intent = new Intent(this, RenteroActivity.class);

                    text = getString(R.string.dialog_ticket_inspection_in_progress_loggedout);
                }

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so a newer alert points at the current ticket.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification inspectionNotification =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentTitle(getString(R.string.dialog_ticket_inspection_in_progress_title))
                                .setContentText(text)
                                .setContentIntent(pendingIntent)
                                .build();

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

                // Id 205 is the same id that onInspectionFinished cancels.
                notificationManager.notify(205, inspectionNotification);
            }
        }

        inspectionNotified = true;
    }

    @Override
    public final void onInspectionFinished() {
        if (inspectionDialog != null) {
            // The dialog is hidden through runOnUiThread, so the hide runs on the main thread
            // whichever thread calls this; the notification is cancelled in every case.
            runOnUiThread(new HideDialogRunnable(this));
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        notificationManager.cancel(205);

        inspectionNotified = false;
    }

    /**
     * Appends one query parameter for each parameter key, filled according to its placeholder
     * value. For example, {"back":"browser_done_url","sid":"session_id"} turns the url into
     * ?back=<done url>&sid=<session cookie>, and sid is left out when there is no session cookie.
     * The done url is fetched and routed to the fragment with callbackCode and data only once,
     * even if several keys ask for it, so the browser's return reaches that fragment through
     * onNewIntent. Non-primitive and unknown values add nothing.
     */
    public final Uri buildUrlWithSession(UrlAction urlAction, Fragment fragment, int callbackCode, Parcelable data) {
        Uri.Builder builder = Uri.parse(urlAction.getUrl()).buildUpon();

        JsonObject parameters = urlAction.getParameters();

        if (!JsonHelper.isEmpty(parameters)) {
            Uri deepLinkUri = null;

            for (Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
                JsonElement value = entry.getValue();

                if (!(value instanceof JsonPrimitive)) {
                    new StringBuilder("ignoring invalid value: ").append(value);
                    continue;
                }

                String valueString = value.getAsString();

                if ("browser_done_url".equals(valueString)) {
                    if (deepLinkUri == null) {
                        deepLinkUri = getDeepLinkHandler().getBrowserDoneUrl();

                        routeUri(deepLinkUri, fragment, callbackCode, data);
                    }

                    builder.appendQueryParameter(entry.getKey(), deepLinkUri.toString());
                } else if ("session_id".equals(valueString)) {
                    String sessionId = SessionCookieHandler.getSessionId(CookieManager.getInstance());

                    if (sessionId != null)
                        builder.appendQueryParameter(entry.getKey(), sessionId);
                } else {
                    new StringBuilder("ignoring unknown value: ").append(value);
                }
            }
        }

        return builder.build();
    }

    /**
     * Creates the DeepLinkManager on first use; callers that route a uri must go through here
     * first.
     */
    public final DeepLinkHandler getDeepLinkHandler() {
        if (deepLinkManager == null)
            deepLinkManager = new DeepLinkManager(this, getSupportFragmentManager());

        return deepLinkManager.getHandler();
    }

    /**
     * Registers the uri so that a later view intent for it reaches the fragment with requestCode.
     * This needs deepLinkManager, which getDeepLinkHandler creates.
     */
    public final void routeUri(Uri uri, Fragment fragment, int requestCode, Parcelable data) {
        deepLinkManager.route(uri, fragment, requestCode, data);
    }

    /**
     * Opens the uri in the browser; its return reaches the fragment with requestCode and the extras
     * under EXTRA_DATA.
     */
    public final void openUrl(Uri uri, Fragment fragment, int requestCode, Bundle extras) {
        // Called for its side effect of creating the DeepLinkManager before routing.
        getDeepLinkHandler();
        routeUri(uri, fragment, requestCode, extras);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public final void routeIntent(Intent intent) {
        // Without a DeepLinkManager the intent is ignored.
        if (deepLinkManager != null) {
            deepLinkManager.handleIntent(intent);
        }
    }

    public final FragmentNavigator getFragmentController() {
        return fragmentController;
    }

    public final NavigationController getNavigationController() {
        return navigationController;
    }

    public final ProgressBarHandler getProgressBarHandler() {
        return progressBarHandler;
    }

    public final void setBackHandler(Availability backHandler) {
        this.backHandler = backHandler;
    }

    public final void clearBackHandler(Availability backHandler) {
        // Clears the handler only if the caller still owns it, so an older screen that leaves does
        // not remove a newer screen's handler.
        if (backHandler == this.backHandler)
            this.backHandler = null;
    }

    public final TaskFragment getTaskFragment() {
        return taskFragment;
    }

    @Override
    public final void onError(String url) {
        // A url opens an InformationFragment with the information headline on the back stack; null
        // shows a short error toast. onWebAction takes this in-app path, while onStoreAction uses
        // onMessage, which hands the link to another app.
        if (url != null) {
            String title = this.getResources().getString(R.string.headline_information);

            InformationFragment informationFragment = new InformationFragment(url, title);
            fragmentController.navigateTo(informationFragment, null, true, InformationFragment.TAG);
        } else {
            Toast.makeText(this, "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onMessage(final String linkUri) {
        if (linkUri != null) {
            Intent intentLink = new Intent(Intent.ACTION_VIEW);
            intentLink.setData(Uri.parse(linkUri));
            // Caught so that a link no installed app can open shows the toast instead of crashing.
            try {
                startActivity(intentLink);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Link Uri ERROR", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onWebAction(String target) {
        onError(target);
    }

    @Override
    public final void onStoreAction(String target) {
        onMessage(target);
    }
}
