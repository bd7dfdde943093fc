/*
 * Runs the app's background services against the stub shop server the way the app starts them,
 * then checks what ends up in the database, files, widgets and screens. It covers manifest sync, a
 * failing server, ticket sync and download, resource fetching, log upload and the product widget.
 * runStartedServices drains Robolectric's queue of started services and runs each one on the test
 * thread, while a listener records every callback as a string in events, so each test asserts the
 * exact order of callbacks. serverDown points the backend at a host that never resolves, and the
 * after-method clears that again.
 */
package de.rendavia.mticket.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.ProductSyncListener;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.TicketDownloadListener;
import de.rendavia.mticket.TicketMetaListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.buyticket.products.ProductListFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.CryptoHelper;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.io.StreamUtils;
import de.rendavia.mticket.loader.product.ProductCategoryLoader;
import de.rendavia.mticket.loader.product.ProductListLoader;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.model.log.LogLevel;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.model.ticket.ColorWeek;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.receiver.ConnectivityChangeReceiver;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.services.log.LogService;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.ProductsAppWidgetProvider;
import de.rendavia.mticket.startup.StartupInitializer;
import de.rendavia.mticket.storage.LogReporter;
import de.rendavia.mticket.storage.product.ProductStore;
import de.rendavia.mticket.storage.resource.ResourceStore;
import de.rendavia.mticket.storage.common.MessageStore;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticket.TicketPager;
import de.rendavia.mticket.util.GsonProvider;
import de.rentero.mobile.android.wienerlinien.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The sync services against the shop server replacement, each run as the app starts it, and the
 * stores that read what they wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Opened in setUp through TestDatabase; the stores and loaders below read and write through
     * it.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = TestDatabase.open(context);
        // The listener is registered for both kinds of callback before any service runs.
        RenteroLibrary.addProductSyncListener(listener);
        RenteroLibrary.addTicketDownloadListener(listener);
        // Screens started in other tests may have left services started that never ran.
        java.lang.reflect.Field started = JobService.class.getDeclaredField("CURRENT");
        // The field is read with a null instance, so CURRENT is a static map that outlives a
        // single test; emptying it drops whatever earlier tests left there.
        started.setAccessible(true);
        ((java.util.Map<?, ?>) started.get(null)).clear();
    }

    @After
    public void serverBack() {
        // Undoes serverDown and the listener registrations, so the next test starts with the
        // normal host and none of this instance's listeners.
        System.clearProperty("mticket.backend.host");
        RenteroLibrary.removeProductSyncListener(listener);
        RenteroLibrary.removeTicketDownloadListener(listener);
    }

    /** The app's sync listeners, as its result receivers call them. */
    private final List<String> events = new ArrayList<>();
    private final Listener listener = new Listener();

    /**
     * Turns each callback into a short string in events, so a test can compare the whole sequence
     * with one assertEquals.
     */
    private final class Listener implements ProductSyncListener, TicketMetaListener, TicketDownloadListener {
        public void onProductSyncFinished() {
            events.add("products synced");
        }

        public void onProductSyncFailed(int code) {
            events.add("products failed " + code);
        }

        public void onTicketMetaDownloadStarted(int size) {
            events.add("meta started " + size);
        }

        public void onTicketMetaDownloadFinished(List<String> ticketIds) {
            events.add("meta finished " + ticketIds);
        }

        public void onTicketMetaDownloadFailed(HttpResponseStatus response, List<String> ticketIds) {
            events.add("meta failed");
        }

        public void onTicketMetaDownloadStopped() {
            events.add("meta stopped");
        }

        public void onTicketSyncFinished(boolean success) {
            events.add("sync finished " + success);
        }

        public void onTicketSyncFailed(HttpResponseStatus response) {
            events.add("sync failed");
        }

        public void onTicketDownloadStarted(String id) {
            events.add("started " + id);
        }

        public void onTicketDownloadFinished(String id) {
            events.add("finished " + id);
        }

        public void onTicketDownloadFailed(String id, int errorCode) {
            events.add("failed " + id);
        }

        public void onAllTicketDownloadsFinished() {
            events.add("all finished");
        }
    }

    /** Runs the services that were started, as the system would, on this thread. */
    private void runStartedServices() throws Exception {
        // Loops until the started-service queue is empty, so services that a handled intent starts
        // in turn are run as well.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            // The intent's component names the service class; Robolectric builds the service and
            // its onHandleIntent is called directly.
            Class<? extends JobService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(JobService.class);
            Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
        }
        // Runs whatever the services posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void serverDown() {
        // A host name that never resolves.
        System.setProperty("mticket.backend.host", "shop.invalid");
    }

    @Test
    public void manifestSyncFillsCategoriesProductsAndMessages() throws Exception {
        // The second call, made before the first has run, returns false.
        assertTrue(RenteroLibrary.syncManifest(context, true, false));
        assertFalse(RenteroLibrary.syncManifest(context, true, false));
        runStartedServices();

        // Exactly one finish event, although a sync was requested twice.
        assertEquals(Arrays.asList("products synced"), events);
        assertTrue(RenteroLibrary.isMessagesSynced());
        assertFalse(ManifestSyncService.isRunning(context));
        // Three categories, and the list headings come back in exactly this order.
        assertEquals(3, new ProductCategoryLoader(context, db).loadCategories(-98, true).size());
        assertEquals(Arrays.asList("Single tickets", "Passes", "Extras"),
                new ArrayList<>(new ProductListLoader(context, db).loadProducts(-98, -1).keySet()));
        BaseProduct single = ProductStore.loadProduct(context, 101);
        assertEquals(Arrays.asList("zones", "reduced", "count"), names(single.getFields()));
        // The validity slider is kept as its raw JSON string.
        assertEquals("{\"interval\":\"Sofort\"}", single.getValiditySlider());
        assertTrue(single.allowsPartialInput());
        // The synced messages can be read under the inline_dashboard key.
        assertEquals("Works on line 13A", new MessageStore(context, db).loadItems("inline_dashboard").get(0).getTitle());
        // The resources were loaded after the manifest.
        assertNotNull(new ResourceStore(context, db, BackendManager.getActiveBackend().getBackendId()).openStream("logo_sepa"));
    }

    /**
     * Collects the field names in their order.
     */
    private static List<String> names(List<FieldDefinition> fields) {
        List<String> names = new ArrayList<>();
        for (FieldDefinition field : fields) {
            names.add(field.getName());
        }
        return names;
    }

    @Test
    public void failingServerGivesTheFailureStatusAndTheListsRefreshShowsIt() throws Exception {
        // Fails at the host lookup; code 0 is the pseudo-code that ShopRequestsTest expects for an
        // unknown host while a network is active.
        serverDown();
        RenteroLibrary.syncManifest(context, true, false);
        runStartedServices();
        assertEquals(Arrays.asList("products failed 0"), events);

        // A sync a minute ago: the product list's refresh downloads again and shows the failure.
        Prefs.put(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, Long.valueOf(System.currentTimeMillis() - 60000L));
        RenteroActivity activity = Screens.start();
        runStartedServices();
        Screens.show(activity, new ProductListFragment(activity.getTaskFragment()), ProductListFragment.TAG)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        runStartedServices();
        // Three failures in all: the direct sync, then the runs that follow the screen start and
        // the refresh.
        assertEquals(Arrays.asList("products failed 0", "products failed 0", "products failed 0"), events);
        // The list shows the failure in a dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void ticketSyncThenDownloadStoresValidSignedTickets() throws Exception {
        // Initialises the app as at startup and sets the anonymous auth type before buying as a
        // guest, with auth 2 and the payment type creditcard.
        StartupInitializer.init(context);
        Prefs.putString(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.ANONYMOUS.name());
        String ticketId = shop.buyBikeTicket(2, "creditcard");

        RenteroLibrary.syncTickets(context, true, false, listener);
        runStartedServices();
        // Meta is fetched for one ticket and then stopped, and the whole sync then finishes
        // successfully.
        assertEquals(Arrays.asList("meta started 1", "meta finished [" + ticketId + "]", "meta stopped",
                "sync finished true"), events);
        // The static flag is set once the ticket list sync has finished.
        assertTrue(RenteroLibrary.ticketListSynced);
        Ticket listed = new TicketStore(context, db).getValidTickets().get(0);
        assertEquals(ticketId, listed.getId());
        // The sync stores only the ticket's listing; its data stays null until the download below.
        assertNull(listed.getData());

        events.clear();
        // Downloads every listed ticket; events start again from an empty list, so only the
        // download's callbacks are compared.
        RenteroLibrary.downloadAllTickets(context);
        runStartedServices();
        // One download, followed by the all-finished callback.
        assertEquals(Arrays.asList("started " + ticketId, "finished " + ticketId, "all finished"), events);
        assertNotNull(new TicketStore(context, db).getValidTickets().get(0).getData());
        // META and TEMPLATE are the server's signed strings.
        Cursor row = db.getReadableDatabase().rawQuery("SELECT meta, meta_signature, template, template_signature,"
                + " certificate FROM ticket", null);
        assertTrue(row.moveToFirst());
        Signature signature = Signature.getInstance("SHA256withRSA");
        for (int column = 0; column < 4; column += 2) {
            // Re-initialised with the certificate's public key for each signed string.
            signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(row.getString(4)))));
            signature.update(row.getString(column).getBytes(StandardCharsets.UTF_8));
            assertTrue(signature.verify(Base64.getDecoder().decode(row.getString(column + 1))));
        }
        row.close();

        // The week colours, read back as the ticket screen reads them.
        byte[] file = StreamUtils.readFully(new FileInputStream(TicketSyncService.getTicketTemplateColorFile(context)));
        List<ColorWeek> weeks = GsonProvider.getGson().fromJson(CryptoHelper.decode(CryptoHelper.decrypt(file,
                CryptoHelper.getKey())), new TypeToken<List<ColorWeek>>() { }.getType());
        // Two weeks, each with a colour starting with #.
        assertEquals(2, weeks.size());
        assertTrue(weeks.get(0).getColor().startsWith("#"));
        // The bike ticket's template is "ipsi": its screen shows this week's colour.
        RenteroTicketActivity screen = Robolectric.buildActivity(RenteroTicketActivity.class,
                new Intent(context, RenteroTicketActivity.class).putExtra("ticket", ticketId)).setup().get();
        WebView page = (WebView) ((TicketPager) screen.findViewById(R.id.rentero_ticket_pager)).getChildAt(0);
        // The page's HTML is checked for the first week's colour as a CSS background.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("background:" + weeks.get(0).getColor()));
    }

    @Test
    public void resourceIsFetchedOnceAndReadBackByKey() throws Exception {
        // Collects the file path from each loaded-file broadcast that ResourceService sends.
        final List<String> paths = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                paths.add(intent.getStringExtra(ResourceService.RESULT_PATH));
            }
        }, new IntentFilter(ResourceService.ACTION_FILE_LOADED));
        ResourceService.start(context);
        runStartedServices();
        // Idles once more so that any broadcasts posted during the run are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast per resource, which makes three files.
        assertEquals(3, paths.size());

        byte[] logo = Files.readAllBytes(new File("stubs/data/resources/logo_sepa.png").toPath());
        // The stored logo matches the stub's source file byte for byte.
        assertArrayEquals(logo, StreamUtils.readFully(new ResourceStore(context, db, BackendManager.getActiveBackend()
                .getBackendId()).openStream("logo_sepa")));
        File stored = new File(paths.get(0));
        // Sets a marker modification time; if the second run rewrote the file, the time would
        // change, so 1000 afterwards means the file was not fetched again.
        assertTrue(stored.setLastModified(1000L));
        ResourceService.start(context);
        runStartedServices();
        assertEquals(1000L, stored.lastModified());
    }

    @Test
    public void queuedLogEntriesAreUploadedOnceConnectedAndKeptWhenTheUploadFails() throws Exception {
        // The entry is queued in log_messages, and a connectivity change then starts the upload.
        new LogReporter(context, db).report(new LogEntry(LogLevel.LEVEL_WARNING, "uploaded"));
        new ConnectivityChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedServices();
        // The server's most recent log holds the message, and the local queue is empty.
        assertEquals("uploaded", shop.getShop().getLogs().get(shop.getShop().getLogs().size() - 1).get("message").getAsString());
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "log_messages"));

        new LogReporter(context, db).report(new LogEntry(LogLevel.LEVEL_WARNING, "kept"));
        // The upload fails on the unresolvable host, so the entry stays.
        serverDown();
        LogService.start(context);
        runStartedServices();
        // Kept with the error counted; not due again before its retry date.
        System.clearProperty("mticket.backend.host");
        LogService.start(context);
        runStartedServices();
        assertEquals("1", DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT errorcount FROM log_messages WHERE message = 'kept'", null));
    }

    @Test
    public void productWidgetShowsTheFavouritesThenTheListedProducts() throws Exception {
        // Product 7 is visible in the product list and product 8 is not, so after the favourite
        // the widget lists only product 7.
        db.getWritableDatabase().execSQL("INSERT INTO product (product_id, ticket_name, starting_price, currency, visible,"
                + " visible_in_productlist, sort_order) VALUES (7, 'Day pass', '5.00', 'EUR', 1, 1, 0), (8, 'Hidden', '1', 'EUR', 1, 0, 1)");
        // Adds a favourite for product 7, named My pass, under the active backend.
        db.getWritableDatabase().execSQL("INSERT INTO favorite (backend_key, favorite_order, favorite_name, favorite_product_id)"
                + " VALUES (?, 0, 'My pass', 7)", new Object[]{BackendManager.getActiveBackend().getBackendId()});
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Any service that the widget creation started runs before the rows are read.
        int widget = widgets.createWidget(ProductsAppWidgetProvider.class, R.layout.widget_products);
        runStartedServices();
        ViewGroup rows = (ViewGroup) widgets.getViewFor(widget).findViewById(R.id.widget_items);
        assertEquals(2, rows.getChildCount());
        assertEquals("My pass", ((TextView) rows.getChildAt(0)).getText().toString());
        // A product row shows its name, two spaces, then the starting price and the currency.
        assertEquals("Day pass  5.00 EUR", ((TextView) rows.getChildAt(1)).getText().toString());

        // a tap on a row opens its product (a favourite with its values)
        rows.getChildAt(0).performClick();
        // The favourite's row carries favourite id 1 in the DATA bundle of the activity it starts.
        assertEquals(1, shadowOf(context).getNextStartedActivity().getBundleExtra("de.rendavia.mticket.RenteroLibrary.DATA")
                .getLong(ProductFragment.FAVOURITE_ID_ARG));
        rows.getChildAt(1).performClick();
        // The product row's intent is started into RenteroActivity, which must show the product
        // screen for product 7.
        RenteroActivity app = Robolectric.buildActivity(RenteroActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
        app.getSupportFragmentManager().executePendingTransactions();
        ProductFragment product = (ProductFragment) app.getSupportFragmentManager().findFragmentById(R.id.rentero_fragment_container);
        assertEquals(7, product.getArguments().getLong("product_id"));

        // A deleted broadcast for this widget removes its row from the appwidget table.
        new ProductsAppWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "appwidget"));
    }
}
