/*
 * Static entry point of the ticketing library: one-time setup, opening the ticket screens,
 * starting the manifest, ticket and resource services, and holding the listener sets that this
 * package's result and broadcast receivers notify. initialize builds the shared state, and every
 * sync and download starter calls it first. Listener sets are copy-on-write, so each notification
 * loop walks a snapshot and listeners may add or remove themselves while being called. Resource
 * requests made while ResourceService is busy wait in pendingResourceRequests until
 * ResourceBroadcastReceiver serves them.
 */
package de.rendavia.mticket.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieSyncManager;

import de.rendavia.android.libesp.OnSessionChangedListener;
import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.MessagesListener;
import de.rendavia.mticket.ProductSyncListener;
import de.rendavia.mticket.PurchaseListener;
import de.rendavia.mticket.ScreenAction;
import de.rendavia.mticket.TicketDownloadListener;
import de.rendavia.mticket.TicketFileListener;
import de.rendavia.mticket.TicketMetaListener;
import de.rendavia.mticket.TicketOptionsDialog;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.UserSessionListener;
import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.products.ProductListPagerFragment;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.fragment.credentials.CredentialsChangeFragment;
import de.rendavia.mticket.fragment.customer.CustomerDataFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.fragment.receipt.RequestReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.BaseAppWidgetProvider;
import de.rendavia.mticket.startup.StartupInitializer;
import de.rendavia.mticket.storage.core.StorageComponent;
import de.rendavia.mticket.storage.resource.ResourceStore;
import de.rendavia.mticket.util.ResourceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class RenteroLibrary {
    private static final String LOG_TAG = RenteroLibrary.class.getSimpleName();
    public static boolean ticketListSynced;
    /**
     * Notified by SessionListenerDispatcher, which initialize hands to CacheCleaner; initialize
     * also adds a LogoutHandler here.
     */
    static CopyOnWriteArraySet<UserSessionListener> sessionListeners = new CopyOnWriteArraySet<>();
    /**
     * Read by ResourceBroadcastReceiver when a resource batch finishes or a single file is saved.
     */
    static CopyOnWriteArraySet<TicketFileListener> resourceListeners = new CopyOnWriteArraySet<>();
    /**
     * Read by ProductSyncResultReceiver on manifest sync success or failure.
     */
    static CopyOnWriteArraySet<ProductSyncListener> productSyncListeners = new CopyOnWriteArraySet<>();
    static CopyOnWriteArraySet<MessagesListener> messagesListeners = new CopyOnWriteArraySet<>();
    private static StorageComponent mComponent;
    private static CopyOnWriteArraySet<PurchaseListener> purchaseListeners = new CopyOnWriteArraySet<>();
    static CopyOnWriteArraySet<TicketMetaListener> syncResultListeners = new CopyOnWriteArraySet<>();
    /**
     * Notified by TicketDownloadResultReceiver for each download result code.
     */
    static CopyOnWriteArraySet<TicketDownloadListener> ticketDownloadListeners = new CopyOnWriteArraySet<>();
    /**
     * Plain list, not copy-on-write: requestResource appends, while cancelResourceRequests and
     * ResourceBroadcastReceiver remove entries by walking from the end.
     */
    static ArrayList<PendingFileCallback> pendingResourceRequests = new ArrayList<>();
    static boolean productSynced = false;
    private static boolean initialized = false;
    /**
     * Set by ProductSyncResultReceiver on result code 20 and exposed through isMessagesSynced.
     */
    static boolean messagesSynced = false;
    /**
     * Guards initialize; once true, later calls return without doing anything.
     */
    private static boolean libraryInitialized = false;
    /**
     * One Bundle for the whole process; storeExtras fills it and the getters read single
     * Parcelable entries from it.
     */
    private static final Bundle globalExtras = new Bundle();
    /**
     * The one dispatcher handed to CacheCleaner in initialize; it fans session changes out to
     * sessionListeners.
     */
    private static OnSessionChangedListener sessionListener = new SessionListenerDispatcher();

    public static void initialize(Context context) {
        if (!libraryInitialized) {
            // Only the application context goes into the static state and services, so no Activity
            // is kept alive by them.
            final Context applicationContext = context.getApplicationContext();
            // Load the AsyncTask class early
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
            }

            CookieSyncManager.createInstance(applicationContext);
            Analytics.init(applicationContext);
            CacheCleaner.registerListener(sessionListener);
            BackendManager.initialize(applicationContext);
            StartupInitializer.init(applicationContext);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            IntentFilter filter = new IntentFilter();
            // Only these two actions reach ResourceBroadcastReceiver.
            filter.addAction(ResourceService.ACTION_FINISHED);
            filter.addAction(ResourceService.ACTION_FILE_LOADED);
            broadcastManager.registerReceiver(new ResourceBroadcastReceiver(), filter);
            mComponent = new StorageComponent(applicationContext, DatabaseHelper.getInstance(applicationContext));
            // Set before the widget provider and the logout handler are set up, so a nested
            // initialize call made from them returns at once.
            libraryInitialized = true;
            BaseAppWidgetProvider.init(applicationContext);
            addSessionListener(new LogoutHandler(applicationContext));
        }
    }

    /**
     * Returns 8425 when RenteroActivity is started for a result, and 0 when the action is
     * dispatched in place. The caller's extras are changed: "origin" is always set.
     */
    public static int openRentero(Activity activity, Bundle extras) {
        int requestCode = 0;
        extras.putString("origin", "timetable");
        if (activity instanceof RenteroActivity) {
            // Already inside RenteroActivity: the action runs in place, with no tab entry step and
            // no new activity.
            dispatchAction((RenteroActivity) activity, extras, false);
        } else {
            Intent intent = new Intent(activity, RenteroActivity.class);
            // The caller's whole bundle travels as one nested extra under this key.
            intent.putExtra("de.rendavia.mticket.RenteroLibrary.DATA", extras);
            activity.startActivityForResult(intent, 8425);
            requestCode = 8425;
        }

        return requestCode;
    }

    /**
     * When forceTab is set, a tab screen is shown first, which is the ticket list if
     * TAB_ENTER_ACTION is missing or ENTER_TAB, and then ACTION is shown if present. The tab
     * screen is skipped when it equals ACTION, so the same screen is not built twice. Example:
     * forceTab true, no TAB_ENTER_ACTION and ACTION SHOW_LOGIN_SCREEN show the ticket list and
     * then the login screen; with ACTION SHOW_TICKET_LIST_SCREEN only one ticket list is shown.
     * With forceTab false and no ACTION, nothing happens.
     */
    public static void dispatchAction(RenteroActivity activity, Bundle extras, boolean forceTab) {
        ScreenAction action = (ScreenAction) extras.getSerializable("de.rendavia.mticket.RenteroLibrary.ACTION");
        ScreenAction tabAction;
        if (forceTab) {
            tabAction = (ScreenAction) extras.getSerializable("de.rendavia.mticket.RenteroLibrary.TAB_ENTER_ACTION");
            if (tabAction == null || tabAction == ScreenAction.ENTER_TAB) {
                BackendManager.getActiveBackend();
                Backend.onEnterTab();

                tabAction = ScreenAction.SHOW_TICKET_LIST_SCREEN;
            }
            if (tabAction != action) {
                forwardToFragment(activity, extras, tabAction);
            }
        }

        if (action != null) {
            forwardToFragment(activity, extras, action);
        }
    }

    /**
     * action is never null here, because dispatchAction replaces a null tab action and skips a
     * null ACTION; switching on a null enum would throw. The back stack is cleared before each
     * screen is shown, and the same bundle goes to whichever fragment is built.
     */
    private static void forwardToFragment(RenteroActivity activity, Bundle bundle, ScreenAction action) {
        FragmentNavigator navigator = activity.getFragmentController();
        navigator.clearBackStack();
        switch(action) {
            case SHOW_PRODUCT_SCREEN:
                navigator.showFragment(new ProductFragment(activity.getTaskFragment()), bundle, ProductFragment.logTag);
                break;
            case SHOW_INFO_SCREEN:
                navigator.showFragment(new InfoOptionFragment(), bundle, InfoOptionFragment.TAG);
                break;
            case SHOW_LOGIN_SCREEN:
                navigator.showFragment(new LoginFragment(activity.getTaskFragment()), bundle, LoginFragment.TAG);
                break;
            case SHOW_PERSONAL_DATA_SCREEN:
                navigator.showFragment(new CustomerDataFragment(), bundle, CustomerDataFragment.TAG);
                break;
            case SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN:
                navigator.showFragment(new CredentialsChangeFragment(), bundle, CredentialsChangeFragment.TAG);
                break;
            case SHOW_PRODCUT_LIST_SCREEN:
                BackendManager.getActiveBackend();
                Backend.supportsVouchers();

                navigator.showFragment(new ProductListPagerFragment(activity.getTaskFragment()), bundle, ProductListPagerFragment.TAG);
                break;
            case SHOW_TICKET_LIST_SCREEN:
                navigator.showFragment(new TicketListPagerFragment((byte) 0), bundle, TicketListPagerFragment.TAG);
                break;
            case SHOW_REQUEST_RECEIPT:
                navigator.showFragment(new RequestReceiptFragment(), bundle, RequestReceiptFragment.class.getSimpleName());
                break;
            case SHOW_DASHBOARD:
                navigator.showFragment(new DashboardFragment(activity.getTaskFragment()), bundle, DashboardFragment.TAG);
                break;
            case ENTER_TAB:
            // ENTER_TAB and any action without its own case are logged and fall back to the ticket
            // list, so a screen is still shown.
            default:
                Logger.log(TicketOptionsDialog.TAG, "forwardToFragment: unknown action: " + action);
                navigator.showFragment(new TicketListPagerFragment((byte) 0), bundle, TicketListPagerFragment.TAG);
        }

    }

    /**
     * Null until initialize has run.
     */
    public static StorageComponent getComponent() {
        return mComponent;
    }

    public static boolean isMessagesSynced() {
        return messagesSynced;
    }

    /**
     * Calls initialize first, so this can be the first library call. The receiver's Handler binds
     * to the calling thread's Looper, so that thread needs one and the results arrive on it. The
     * locale string comes from the context's resources.
     */
    public static boolean syncManifest(Context context, boolean silent, boolean passive) {
        initialize(context);
        return ManifestSyncService.start(context, new ProductSyncResultReceiver(new Handler(), context, silent), passive, ResourceUtil.getLocale(context.getResources()).toString());
    }

    /**
     * Like every add method here, refuses null and returns false; adding a listener that is
     * already present also returns false, since the set keeps one copy.
     */
    public static boolean addSyncResultListener(TicketMetaListener listener) {
        return listener != null && syncResultListeners.add(listener);
    }

    /**
     * Like every remove method here, returns true only if the listener was registered; null just
     * returns false.
     */
    public static boolean removeSyncResultListener(TicketMetaListener listener) {
        return syncResultListeners.remove(listener);
    }

    public static boolean addTicketDownloadListener(TicketDownloadListener listener) {
        return listener != null && ticketDownloadListeners.add(listener);
    }

    public static boolean removeTicketDownloadListener(TicketDownloadListener listener) {
        return ticketDownloadListeners.remove(listener);
    }

    public static boolean addSessionListener(UserSessionListener listener) {
        return listener != null && sessionListeners.add(listener);
    }

    public static boolean removeSessionListener(UserSessionListener listener) {
        return sessionListeners.remove(listener);
    }

    public static boolean addProductSyncListener(ProductSyncListener listener) {
        return listener != null && productSyncListeners.add(listener);
    }

    public static boolean removeProductSyncListener(ProductSyncListener listener) {
        return productSyncListeners.remove(listener);
    }

    public static boolean addMessagesListener(MessagesListener listener) {
        return listener != null && messagesListeners.add(listener);
    }

    public static boolean removeMessagesListener(MessagesListener listener) {
        return messagesListeners.remove(listener);
    }

    public static boolean addPurchaseListener(PurchaseListener listener) {
        return listener != null && purchaseListeners.add(listener);
    }

    public static boolean removePurchaseListener(PurchaseListener listener) {
        return purchaseListeners.remove(listener);
    }

    public static boolean addResourceListener(TicketFileListener listener) {
        return listener != null && resourceListeners.add(listener);
    }

    public static boolean removeResourceListener(TicketFileListener listener) {
        return resourceListeners.remove(listener);
    }

    /**
     * Calls the listeners synchronously on the caller's thread, in the order they were added.
     */
    public static void notifyPurchaseFinished() {
        for (PurchaseListener listener : purchaseListeners) {
            listener.onPurchaseFinished();
        }

    }

    public static void notifyPurchaseInterrupted() {
        for (PurchaseListener listener : purchaseListeners) {
            listener.onPurchaseInterrupted();
        }

    }

    public static boolean syncTickets(Context context, boolean silent, boolean hasReceipt) {
        return syncTickets(context, silent, hasReceipt, null);
    }

    /**
     * Like the other starters, initializes first and needs a Looper on the calling thread for the
     * receiver's Handler.
     */
    public static boolean syncTickets(Context context, boolean silent, boolean hasReceipt, TicketMetaListener listener) {
        initialize(context);
        return TicketSyncService.start(context, new TicketSyncResultReceiver(new Handler(), context, silent, hasReceipt, listener));
    }

    public static boolean downloadAllTickets(Context context) {
        initialize(context);
        return TicketDownloadService.start(context, new TicketDownloadResultReceiver(new Handler()));
    }

    /**
     * Same as downloadAllTickets but limited to the given ids; results reach
     * ticketDownloadListeners, not the caller.
     */
    public static boolean downloadTickets(Context context, ArrayList<String> ticketIds) {
        initialize(context);
        return TicketDownloadService.start(context, new TicketDownloadResultReceiver(new Handler()), ticketIds);
    }

    /**
     * Serves a resource now, or once ResourceService has finished its current work. sender is
     * required so that cancelResourceRequests can drop the queued entry later.
     */
    public static void requestResource(Context context, Object sender, String resourceKey, ResourceCallback callback) {
        if (sender == null) {
            throw new NullPointerException("sender == null");
        } else if (resourceKey == null) {
            throw new NullPointerException("key == null");
        } else {
            // While the service is busy, the callback runs later from ResourceBroadcastReceiver
            // when a file with this key is loaded; otherwise it runs before this method returns.
            if (ResourceService.isWorking()) {
                pendingResourceRequests.add(new PendingResourceRequest(resourceKey, sender, callback));
            } else {
                callback.onStreamReady(openResourceStream(context, resourceKey));
            }

        }
    }

    /**
     * Builds a new ResourceStore on each call, scoped to the backend id active at call time.
     */
    public static InputStream openResourceStream(Context context, String resourceKey) {
        if (resourceKey == null) {
            throw new NullPointerException("key == null");
        } else {
            return new ResourceStore(context, DatabaseHelper.getInstance(context), BackendManager.getActiveBackend().getBackendId()).openStream(resourceKey);
        }
    }

    /**
     * Walks from the end, so a removal does not shift entries still to be checked; for example,
     * senders [A, B, A] lose index 2 and then index 0, and B stays. Matching uses equals.
     */
    public static void cancelResourceRequests(Object sender) {
        if (sender == null) {
            throw new NullPointerException("sender == null");
        } else {
            for(int index = pendingResourceRequests.size() - 1; index >= 0; --index) {
                if (sender.equals(pendingResourceRequests.get(index).getSender())) {
                    pendingResourceRequests.remove(index);
                }
            }

        }
    }

    /**
     * The active backend's id is appended to the key, so each backend has its own stored intent;
     * the result is null if no such key was stored.
     */
    public static Intent getJourneyPlannerIntent() {
        return getStoredIntent("de.rendavia.mticket.RenteroLibrary.JOURNEYPLANNER." + BackendManager.getActiveBackend().getBackendId());
    }

    public static Intent getProductListIntent() {
        return getStoredIntent("de.rendavia.mticket.RenteroLibrary.PRODUCTLIST." + BackendManager.getActiveBackend().getBackendId());
    }

    public static Intent getStoredIntent(String key) {
        return globalExtras.getParcelable(key);
    }

    /**
     * Returns the shared Bundle itself, so writes through it are seen by every later getter.
     */
    public static Bundle getGlobalExtras() {
        return globalExtras;
    }

    /**
     * Keeps the first value stored for a key: a key already present is left alone even if the new
     * value differs. Values are read with getParcelable, so an entry of another type is stored as
     * null and its key then counts as present.
     */
    public static void storeExtras(Bundle extras) {
        for (String key : extras.keySet()) {
            if (!globalExtras.containsKey(key)) {
                globalExtras.putParcelable(key, extras.getParcelable(key));
            }
        }

    }
}
