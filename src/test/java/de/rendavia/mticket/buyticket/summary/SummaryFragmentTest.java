/*
 * Exercises the checkout summary on a cart priced by a real cart price request to the shop server
 * rule. showSummary() logs in or not, prices a one-line cart, copies the request, response,
 * payment and auth type into the task fragment's purchase context, and only then shows the
 * summary, which reads them from there. The other helpers read what the summary displays and wait
 * for the screens it opens: the payment method list, the provider's web page and the parameter
 * screen. Tests drive the summary by calling its handlers directly and poll with Screens.await
 * until background work has finished.
 */
package de.rendavia.mticket.buyticket.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.buyticket.payment.PaymentMethodFragment;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.fragment.content.PurchaseContext;
import de.rendavia.mticket.fragment.web.payment.PaymentWebViewFragment;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.request.price.CartPriceRequest;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.view.Ident;
import de.rentero.mobile.android.wienerlinien.R;
import de.rendavia.ticketkauf.service.RequestTask;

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

    /**
     * A fresh rule per test; getShop().markPaid lets a test settle an order or registration that a
     * provider page is waiting on.
     */
    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one cart line for product 301 with count 1. Only the guid varies, and it names the
     * line's summary field, as line_b1 shows. Gson's lenient parsing accepts the single quotes.
     */
    private static CartProduct line(String guid) {
        return GsonProvider.getGson().fromJson("{'guid':'" + guid + "','productKey':{'id':301},'count':'1'}", CartProduct.class);
    }

    private ActivityController<RenteroActivity> controller;
    private RenteroActivity activity;
    /**
     * The task fragment's purchase context, shared with the summary, so a test can change the cart
     * behind it and then ask for repricing.
     */
    private PurchaseContext purchase;

    /** anna's summary of the line b1, with the shop's preselected payment if asked for. */
    private SummaryFragment showSummary(boolean preselected) {
        Screens.login("anna@example.org", "anna-secret");
        // Auth 1 prices the cart for the customer who has just logged in.
        return showSummary(1, preselected);
    }

    /** The summary of the line b1 priced for the session's customer (auth 1) or a guest (auth 2). */
    private SummaryFragment showSummary(int auth, boolean preselected) {
        controller = Robolectric.buildActivity(RenteroActivity.class).setup();
        activity = controller.get();
        CartPriceRequestBody cart = new CartPriceRequestBody();
        cart.getCart().addProduct(line("b1"));
        // performRequest runs here synchronously, so the priced response exists before the summary
        // is created.
        CartPriceResponse priced = RequestTask.performRequest(context, new CartPriceRequest(context, cart, auth), null).getData();
        purchase = activity.getTaskFragment().getCartData();
        purchase.setPriceRequestBody(cart);
        purchase.setPriceResponse(priced);
        // Without a preselected payment the purchase has none, which keeps the buy button disabled
        // until one is chosen.
        purchase.setPayment(preselected ? priced.getPreselectedPayment() : null);
        // Only auth 1 maps to password login; any other value is treated as a guest.
        purchase.setAuthType(auth == 1 ? MobileShopAuthType.USER_PASSWORD : MobileShopAuthType.ANONYMOUS);
        return Screens.show(activity, new SummaryFragment(activity.getTaskFragment()), SummaryFragment.TAG);
    }

    /** The payment methods that a tap on the summary's payment row opened, once they show count rows. */
    private PaymentMethodFragment awaitMethods(final int count) throws Exception {
        // The click only queued the transaction that adds the method list, so it is committed
        // before the lookup by tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        final PaymentMethodFragment methods = (PaymentMethodFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PaymentMethodFragment.TAG);
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the expected row count and the resumed state, so the click
                // handler called next acts on a fully shown list.
                return ((ListView) methods.getView()).getCount() == count && methods.isResumed();
            }
        });
        return methods;
    }

    /** The page of the provider that the screen in front shows. */
    private Uri shownPage() {
        activity.getSupportFragmentManager().executePendingTransactions();
        // The fragment in the container is cast to PaymentWebViewFragment, so this throws
        // ClassCastException when another screen is in front; its redirect_url argument is the
        // provider's page.
        return Uri.parse(((PaymentWebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.rentero_fragment_container)).getArguments().getString("redirect_url"));
    }

    private static String shown(SummaryFragment summary, String section, String name) {
        // Fields are found by an Ident of 0, section and name, then read through their content
        // TextView; line and total fields use a null section.
        return ((TextView) summary.fieldHandler.findField(new Ident(0, section, name)).findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void summaryRepricesAndBuysOnceThePaymentIsMade() throws Exception {
        final SummaryFragment summary = showSummary(true);
        // the line, the total and anna's default card
        assertEquals("3.00 EUR", shown(summary, null, "line_b1"));
        assertEquals("Credit card", shown(summary, "payment_method", "payment_choice"));

        // a second line, repriced
        purchase.getPriceRequestBody().getCart().addProduct(line("b2"));
        // Repricing runs in the background, and priceTask is null again once its response has been
        // handled.
        summary.requestCartUpdate();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return summary.priceTask == null;
            }
        });
        // compareTo ignores scale, so 6 matches a total such as 6.00; two lines at 3.00 give 6.
        assertEquals(0, new BigDecimal("6").compareTo(purchase.getPriceResponse().getCartPrice().getTotal()));
        assertEquals("6.00 EUR", shown(summary, null, "cart_total"));

        // the buy is unpaid: the provider's page, no ticket
        summary.onCheckoutClicked();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                // Checkout shows a dialog while the buy request runs, so its closing marks that
                // the response has been handled.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        final TicketStore tickets = new TicketStore(context, DatabaseHelper.getInstance(context));
        // The order is still unpaid, so no ticket has been stored yet.
        assertFalse(tickets.hasTickets());
        Uri page = shownPage();

        // the browser's return after paying reaches the summary on the back stack; shown again, it buys again
        shop.getShop().markPaid(page.getLastPathSegment());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("done"))));
        // Going back pops the provider page, so the summary is shown again and buys again, now
        // against a paid order.
        activity.onBackPressed();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                // Two lines in the cart give two tickets.
                return tickets.getTickets().size() == 2;
            }
        });
        activity.getSupportFragmentManager().executePendingTransactions();
        // Once the tickets arrive, the summary has been removed from the activity.
        assertFalse(summary.isAdded());
    }

    @Test
    public void aPaymentThatAsksForParametersBuysOnceTheyAreGiven() throws Exception {
        SummaryFragment summary = showSummary(true);
        // the shop asks for the card's parameters; given, the buy goes on to the provider's page
        ProductBuyInfo info = GsonProvider.getGson().fromJson("{'payment':{'id':'creditcard','requiresParameters':true,"
                + "'additionalFields':[{'type':'text','name':'cvc'}]}}", ProductBuyInfo.class);
        // Passing the parsed info straight to the handler replaces the shop's answer.
        // requiresParameters with one cvc field makes the summary open the parameter screen
        // instead of the provider page.
        summary.handleProductBuyInfo(activity.getTaskFragment(), summary.buildBuyRequest(true), info);
        activity.getSupportFragmentManager().executePendingTransactions();
        ((PaymentParameterFragment) activity.getSupportFragmentManager().findFragmentByTag(PaymentParameterFragment.TAG)).onClick(null);
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(PaymentWebViewFragment.TAG) != null;
            }
        });
        // Order payment pages of the provider live under this path prefix.
        assertTrue(shownPage().getPath().startsWith("/index.php/mobile/payment/O"));
    }

    @Test
    public void aCancelledInAppPaymentAndAPriceWithoutCartLeaveTheSummaryOpen() throws Exception {
        SummaryFragment summary = showSummary(true);
        // the in-app payment (request 28) cancelled without data, then a failed price without a cart
        summary.onActivityResult(28, Activity.RESULT_CANCELED, null);
        // A failed price response that carries no cart must not replace the summary's state.
        summary.onPriceResponse(GsonProvider.getGson().fromJson("{'failed':true}", CartPriceResponse.class));
        assertTrue(summary.isResumed());
        // The summary stays open, and the buy button is disabled.
        assertFalse(activity.findViewById(R.id.rentero_navigation_button).isEnabled());
    }

    @Test
    public void aTapOnThePaymentChoosesOneOfTheStoredAndEnablesTheBuy() throws Exception {
        SummaryFragment summary = showSummary(false);
        View buy = activity.findViewById(R.id.rentero_navigation_button);
        // No payment is chosen yet, so the buy button starts disabled.
        assertFalse(buy.isEnabled());
        summary.fieldHandler.findField(new Ident(0, "payment_method", "payment_choice")).getChildAt(0).performClick();
        // stored: the card, the direct debit and MobilePay; possible: the three types
        awaitMethods(8).onItemClick(null, null, 2, 2);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Direct debit", shown(summary, "payment_method", "payment_choice"));
        assertTrue(buy.isEnabled());
    }

    @Test
    public void aGuestAddsAPaymentForThisPurchaseChoosesItAndBuys() throws Exception {
        // as the login step's guest button leaves it
        CacheCleaner.forgetCredentials(context, MobileShopAuthType.ANONYMOUS);
        // Credentials are forgotten, yet the session counts as authenticated, which is the guest
        // state the summary sees.
        CacheCleaner.setAuthenticated(context, true);
        // Auth 2 prices as a guest.
        SummaryFragment summary = showSummary(2, true);
        assertEquals("Credit card", shown(summary, "payment_method", "payment_choice"));
        summary.fieldHandler.findField(new Ident(0, "payment_method", "payment_choice")).getChildAt(0).performClick();
        // possible: the three types; the direct debit is registered on the provider's page
        awaitMethods(4).onItemClick(null, null, 2, 2);
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(PaymentWebViewFragment.FRAGMENT_TAG) != null;
            }
        });
        Uri registration = shownPage();
        shop.getShop().markPaid(registration.getLastPathSegment());
        WebView web = (WebView) activity.findViewById(R.id.rentero_webview);
        // Returning true means the web view client intercepts the done address instead of loading
        // it, which leads back to the method list.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, registration.getQueryParameter("done")));
        // stored for this purchase: the direct debit
        awaitMethods(6).onItemClick(null, null, 1, 1);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Direct debit", shown(summary, "payment_method", "payment_choice"));

        summary.onCheckoutClicked();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // With the new payment chosen, checkout reaches an order payment page, so the guest's buy
        // goes on to the provider.
        assertTrue(shownPage().getPath().startsWith("/index.php/mobile/payment/O"));
    }
}
