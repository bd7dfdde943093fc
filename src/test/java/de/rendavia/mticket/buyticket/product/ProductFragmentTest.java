/*
 * Exercises ProductFragment in the real activity with the catalogue and prices of the
 * ShopServerRule shop: the form built for a product, server prices for entered values, where
 * Continue leads for guests and customers, the similar-purchase and inspection dialogs,
 * favourites, a location field and a contact pick. open() syncs the manifest into the test
 * database, starts the activity and shows the product. choose() sets field values as a user would
 * and waits for the new price. awaitPrice first advances the main looper clock and then polls
 * until no price request is pending.
 */
package de.rendavia.mticket.buyticket.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import apphost.InspectionDevice;

import com.google.gson.JsonObject;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.fragment.content.PurchaseContext;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.store.local.FavoriteStore;
import de.rendavia.mticket.task.manifest.ManifestSyncTask;
import de.rendavia.mticket.ticket.TestTickets;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.view.dialog.LocationField;
import de.rendavia.mticket.view.field.PhotoFieldView;
import de.rentero.mobile.android.wienerlinien.R;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The product screen with the catalogue and the prices of the shop server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductFragmentTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private RenteroActivity activity;
    private ProductFragment product;

    private void open(int productId) throws Exception {
        // The manifest sync runs to completion before the activity starts, so the product exists
        // in the database when the fragment loads it.
        new ManifestSyncTask(context, TestDatabase.open(context), "en").run();
        activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();
        product = new ProductFragment(activity.getTaskFragment(), productId, null);
        // Shown under logTag, the tag later tests use to find the fragment.
        activity.getFragmentController().replaceFragment(product, ProductFragment.logTag);
        awaitPrice();
    }

    /** Waits out the refresh delay and the price request. */
    private void awaitPrice() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Polls for about 10 seconds at most and doesn't fail on timeout; a later assertion on the
        // price or the buttons catches a missing answer.
        for (int i = 0; i < 400 && product.priceRequestTask != null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Values as the user enters them. */
    private void choose(String values) throws InterruptedException {
        // Gson parses the values leniently, so the tests can write them with single quotes.
        product.fieldHandler.setValues(GsonProvider.getGson().fromJson(values, JsonObject.class));
        // Does what a field edit does, which starts a new price request.
        product.onFieldChanged(null);
        awaitPrice();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFormIsBuiltAndTheServerPricesTheValues() throws Exception {
        open(101);
        // Product 101's form has three field views.
        assertEquals(3, ((ViewGroup) product.getView().findViewById(R.id.rentero_product_inflation_area)).getChildCount());
        choose("{'zones':'2','count':'2'}");
        // (2.40 + 1.20 for the second zone) x 2 tickets
        assertTrue(product.priceText.getText().toString(), product.priceText.getText().toString().contains("7.20"));
        // A guest, not logged in, sees the label that leads to the login.
        assertEquals(context.getString(R.string.button_proceed_login), product.continueButton.getText().toString());
    }

    @Test
    public void continueAsksAGuestToLogInWithoutTheGuestButtonForAProductThatNeedsAnAccount() throws Exception {
        open(201);
        // Product 201 needs the holder's name and birthday.
        choose("{'zones':'1','first_name':'Eva','last_name':'Berg','birthday':'1990-01-01'}");
        product.continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment login = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
        assertSame(product, login.getTargetFragment());
        // The login screen targets the product with request code 30, so the product gets the login
        // result.
        assertEquals(30, login.getTargetRequestCode());
        // The guest button is hidden because this product needs an account.
        assertEquals(View.GONE, login.getView().findViewById(R.id.login_anonymous).getVisibility());
    }

    @Test
    public void aSimilarPurchaseShowsTheValidTicketsOnRequest() throws Exception {
        open(301);
        Prefs.putString(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.ANONYMOUS.name());
        // A prior bike ticket bought on the shop makes the next purchase count as similar.
        shop.buyBikeTicket(2, "creditcard");
        choose("{'count':'1'}");
        product.continueButton.performClick();
        assertEquals(context.getString(R.string.dialog_similar_purchase_confirmation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // Confirming the similar-purchase dialog shows the ticket list instead of going on with
        // the purchase.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(TicketListPagerFragment.TAG).isVisible());
    }

    @Test
    public void continueTakesACustomerWithADefaultPaymentToTheSummary() throws Exception {
        // Only credentials are stored, without setAuthenticated, and this customer is expected to
        // have a default payment.
        CacheCleaner.setCredentials(context, "anna@example.org", "anna-secret");
        open(101);
        choose("{'zones':'1'}");
        // With a default payment the button leads straight to the summary.
        assertEquals(context.getString(R.string.button_proceed_summary_no_cart), product.continueButton.getText().toString());
        product.continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SummaryFragment.TAG));
    }

    /** A guest's way from the form past the login to the summary, whose Buy button is returned. */
    private View continueAsGuest() throws Exception {
        // Continue opens the login, and its guest button carries on without an account; the wait
        // lasts until the summary is resumed.
        product.continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView()
                .findViewById(R.id.login_anonymous).performClick();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                Fragment summary = activity.getSupportFragmentManager().findFragmentByTag(SummaryFragment.TAG);
                return summary != null && summary.isResumed();
            }
        });
        // The navigation button of the summary is its Buy button.
        return activity.findViewById(R.id.rentero_navigation_button);
    }

    @Test
    public void aBuyRefusedForAChangedOfferLeavesNoLineInTheNextProductsCart() throws Exception {
        open(101);
        choose("{'zones':'2'}");
        View buy = continueAsGuest();
        // the shop no longer offers the line's zones: the buy is refused and the form priced again
        final PurchaseContext purchase = activity.getTaskFragment().getCartData();
        // The product's cart line is swapped for one with zones "4", keeping the same guid.
        purchase.getPriceRequestBody().getCart().removeProduct(product.guid);
        purchase.getPriceRequestBody().getCart().addProduct(GsonProvider.getGson().fromJson(
                "{'guid':'" + product.guid + "','productKey':{'id':101},'zones':'4','count':'1'}", CartProduct.class));
        // Buying sends the changed line, and the wait lasts until the product screen is resumed
        // again after the refusal.
        buy.performClick();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return product.isResumed();
            }
        });
        awaitPrice();

        // another product: its summary has its line alone, with the total, and Buy is enabled
        product = new ProductFragment(activity.getTaskFragment(), 301, null);
        activity.getFragmentController().replaceFragment(product, ProductFragment.logTag);
        awaitPrice();
        buy = continueAsGuest();
        // Only the new product's line is in the cart; the refused line is gone.
        assertEquals(1, purchase.getPriceRequestBody().getCart().getItems().size());
        // compareTo is used so that the total's scale, such as 3 against 3.00, doesn't matter.
        assertEquals(0, new BigDecimal("3").compareTo(purchase.getPriceResponse().getCartPrice().getTotal()));
        assertTrue(buy.isEnabled());
    }

    @Test
    public void continueGoesOnWhenThePriceHasNoLineForTheProduct() throws Exception {
        open(101);
        choose("{'zones':'1'}");
        // Removes the product's line from the price answer to check that Continue doesn't depend
        // on it.
        product.cartPriceResponse.getCart().removeProduct(product.guid);
        product.continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG));
    }

    @Test
    public void anInspectionShowsItsNoticeAndBlocksBuyingUntilItEnds() throws Exception {
        open(101);
        choose("{'zones':'1'}");
        long now = System.currentTimeMillis();
        // A ticket valid from one minute before now to one minute after; store returns its id.
        String ticket = TestTickets.store(context, "1", now - 60000, now + 60000, false, "default");
        // Starting an inspection shows a dialog whose neutral button opens the ticket, passing its
        // id in the "ticket" extra.
        InspectionDevice.started(context);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ticket, shadowOf(activity).getNextStartedActivity().getStringExtra("ticket"));
        // During the inspection Continue is blocked and the inspection message is shown.
        product.continueButton.performClick();
        assertEquals(context.getString(R.string.dialog_ticket_inspection_in_progress_buy),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After the inspection ends, Continue leads to the login again.
        InspectionDevice.finished(context);
        shadowOf(Looper.getMainLooper()).idle();
        product.continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG));

        // in the background: notification 205, which opens the ticket
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InspectionDevice.started(context);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent carries the same ticket id.
        assertEquals(ticket, shadowOf(shadowOf(notifications).getNotification(205).contentIntent).getSavedIntent().getStringExtra("ticket"));
    }

    @Test
    public void aFavouriteIsSavedAndATakenNameIsAskedForAgain() throws Exception {
        open(101);
        choose("{'zones':'2'}");
        // Adding a favourite asks for a name; confirming keeps the suggested name "Single ticket".
        product.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite_add));
        confirm();
        assertTrue(new FavoriteStore(context, DatabaseHelper.getInstance(context)).nameExists("Single ticket"));

        // A second add with the same name shows the name-exists message. Confirming it reopens the
        // name dialog with the name filled in.
        product.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite_add));
        confirm();
        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.fav_prod_name_exists, "Single ticket"), shadowOf(exists).getMessage().toString());
        confirm();
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Single ticket", name.getText().toString());

        // opened by its id alone, it brings its values
        activity = Robolectric.buildActivity(RenteroActivity.class,
                new RenteroIntentBuilder().withFavorite(1, null).createIntent(context)).setup().get();
        activity.getSupportFragmentManager().executePendingTransactions();
        product = (ProductFragment) activity.getSupportFragmentManager().findFragmentByTag(ProductFragment.logTag);
        JsonObject values = new JsonObject();
        product.fieldHandler.writeValues(values, false, true);
        assertEquals("2", values.get("zones").getAsString());
    }

    @Test
    public void aLocationFixSelectsTheNearestStation() throws Exception {
        // The permission is granted before the product opens so the location field can ask for a
        // fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open(102);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.201);
        fix.setLongitude(16.366);
        // The simulated fix leads the field to list nearby stations, nearest first. The chosen
        // station is priced, giving 8.00.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        final LocationField start = (LocationField) product.fieldHandler.getFieldsOfType(LocationField.class).get(0);
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return start.getLocations() != null;
            }
        });
        assertEquals("City, Market Square", start.getLocations().get(0).getText());
        awaitPrice();
        assertTrue(product.priceText.getText().toString(), product.priceText.getText().toString().contains("8.00"));
    }

    /** The device's contacts: one, with a name, a birthday, a mobile number and a photo. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns come from the projection the app asked for, so each row's values must be in
            // that projection's order.
            MatrixCursor rows = new MatrixCursor(projection);
            // Photo requests are told apart by the path suffix and get a 4x4 PNG as the row's
            // single value.
            if (uri.getPath().endsWith(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                rows.addRow(new Object[]{png.toByteArray()});
            } else if (StructuredName.CONTENT_ITEM_TYPE.equals(args[0])) {
                rows.addRow(new Object[]{null, "Berger", "Anna"});
            } else if (Event.CONTENT_ITEM_TYPE.equals(args[0])) {
                rows.addRow(new Object[]{"1990-04-12"});
            } else if (Phone.CONTENT_ITEM_TYPE.equals(args[0])) {
                rows.addRow(new Object[]{Phone.TYPE_MOBILE, "+43 660 1234567", null});
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedContactFillsTheHoldersFieldsAndPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers the provider under the contacts authority so the app's contact queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        open(201);
        // Clicking the first child of the photo field starts a pick from the contacts.
        product.fieldHandler.getFieldsOfType(PhotoFieldView.class).get(0).getFieldLayout().getChildAt(0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a contact URI with id 7; the provider answers the same for any id.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        JsonObject values = new JsonObject();
        product.fieldHandler.writeValues(values, false, true);
        assertEquals("Anna", values.get("first_name").getAsString());
        assertEquals("Berger", values.get("last_name").getAsString());
        // The birthday is stored with a zero time of day appended.
        assertEquals("1990-04-12 00:00:00", values.get("birthday").getAsString());
        // The mobile number goes to the phone field, the form having no mobile phone field.
        assertEquals("+43 660 1234567", values.get("phone").getAsString());
        assertNotNull(values.get("photo"));
    }
}
