package de.rendavia.mticket.buyticket.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.fragment.content.PurchaseContext;
import de.rendavia.mticket.fragment.web.payment.PaymentWebViewFragment;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.request.price.CartPriceRequest;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rentero.mobile.android.wienerlinien.R;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The checkout summary of a priced cart: repricing, and a buy that stays unpaid (the browser
 * step) until the billing stand-in is paid, then gives the tickets.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private static CartProduct line(String guid) {
        return GsonProvider.getGson().fromJson("{'guid':'" + guid + "','productKey':{'id':301},'count':'1'}", CartProduct.class);
    }

    @Test
    public void summaryRepricesAndBuysOnceThePaymentIsMade() throws Exception {
        Screens.login("anna@example.org", "anna-secret");
        ActivityController<RenteroActivity> controller = Robolectric.buildActivity(RenteroActivity.class).setup();
        final RenteroActivity activity = controller.get();
        CartPriceRequestBody cart = new CartPriceRequestBody();
        cart.getCart().addProduct(line("b1"));
        CartPriceResponse priced = RequestTask.performRequest(context, new CartPriceRequest(context, cart, 1), null).getData();
        final PurchaseContext purchase = activity.getTaskFragment().getCartData();
        purchase.setPriceRequestBody(cart);
        purchase.setPriceResponse(priced);
        purchase.setPayment(priced.getPreselectedPayment());
        final SummaryFragment summary = Screens.show(activity, new SummaryFragment(activity.getTaskFragment()), SummaryFragment.TAG);
        assertNotNull(summary.fieldHandler);

        // J77: a second line, repriced
        cart.getCart().addProduct(line("b2"));
        summary.requestCartUpdate();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return summary.priceTask == null;
            }
        });
        assertEquals(0, new BigDecimal("6").compareTo(purchase.getPriceResponse().getCartPrice().getTotal()));

        // J78: the buy is unpaid: the provider's page, no ticket
        JsonObject payment = new JsonObject();
        payment.addProperty("payment_method", "pm-1");
        summary.fieldHandler.setValues(payment);
        summary.onCheckoutClicked();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        final TicketStore tickets = new TicketStore(context, DatabaseHelper.getInstance(context));
        assertFalse(tickets.hasTickets());
        activity.getSupportFragmentManager().executePendingTransactions();
        Uri page = Uri.parse(((PaymentWebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.rentero_fragment_container)).getArguments().getString("redirect_url"));

        // the browser's return after paying reaches the summary on the back stack; shown again, it buys again
        shop.getShop().markPaid(page.getLastPathSegment());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("done"))));
        activity.onBackPressed();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return tickets.getTickets().size() == 2;
            }
        });
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(summary.isAdded());
    }
}
