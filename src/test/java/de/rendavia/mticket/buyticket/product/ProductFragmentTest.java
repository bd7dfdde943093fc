package de.rendavia.mticket.buyticket.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment3;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.store.local.FavoriteStore;
import de.rendavia.mticket.task.manifest.ManifestSyncTask;
import de.rendavia.mticket.util.GsonProvider;
import de.rentero.mobile.android.wienerlinien.R;

import java.time.Duration;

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
        new ManifestSyncTask(context, TestDatabase.open(context), "en").run();
        activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();
        product = new ProductFragment(activity.getTaskFragment(), productId, null);
        activity.getFragmentController().replaceFragment(product, ProductFragment.logTag);
        awaitPrice();
    }

    /** Waits out the refresh delay and the price request. */
    private void awaitPrice() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < 400 && product.priceRequestTask != null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Values as the user enters them. */
    private void choose(String values) throws InterruptedException {
        product.fieldHandler.setValues(GsonProvider.getGson().fromJson(values, JsonObject.class));
        product.onFieldChanged(null);
        awaitPrice();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFormIsBuiltAndTheServerPricesTheValues() throws Exception {
        open(101);
        assertEquals(3, ((ViewGroup) product.getView().findViewById(R.id.rentero_product_inflation_area)).getChildCount());
        choose("{'zones':'2','count':'2'}");
        // (2.40 + 1.20 for the second zone) x 2 tickets
        assertTrue(product.priceText.getText().toString(), product.priceText.getText().toString().contains("7.20"));
        assertEquals(context.getString(R.string.button_proceed_login), product.continueButton.getText().toString());
    }

    @Test
    public void continueAsksAGuestToLogInWithoutTheGuestButtonForAProductThatNeedsAnAccount() throws Exception {
        open(201);
        choose("{'zones':'1','holder':'Eva'}");
        product.continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment login = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
        assertSame(product, login.getTargetFragment());
        assertEquals(30, login.getTargetRequestCode());
        assertEquals(View.GONE, login.getView().findViewById(R.id.login_anonymous).getVisibility());
    }

    @Test
    public void aSimilarPurchaseShowsTheValidTicketsOnRequest() throws Exception {
        open(301);
        shop.buyBikeTicket();
        choose("{'count':'1'}");
        product.continueButton.performClick();
        assertEquals(context.getString(R.string.dialog_similar_purchase_confirmation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(TicketListFragment3.TAG).isVisible());
    }

    @Test
    public void continueTakesACustomerWithADefaultPaymentToTheSummary() throws Exception {
        CacheCleaner.setCredentials(context, "anna@example.org", "anna-secret");
        open(101);
        choose("{'zones':'1'}");
        assertEquals(context.getString(R.string.button_proceed_summary_no_cart), product.continueButton.getText().toString());
        product.continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SummaryFragment.TAG));
    }

    @Test
    public void aFavouriteIsSavedAndATakenNameIsAskedForAgain() throws Exception {
        open(101);
        product.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite_add));
        confirm();
        assertTrue(new FavoriteStore(context, DatabaseHelper.getInstance(context)).nameExists("Single ticket"));

        product.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite_add));
        confirm();
        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.fav_prod_name_exists, "Single ticket"), shadowOf(exists).getMessage().toString());
        confirm();
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Single ticket", name.getText().toString());
    }
}
