/*
 * Drives PaymentMethodFragment in the real activity against the ShopServerRule shop, logged in as
 * one of two customers. awaitItems waits until the adapter holds the expected number of rows and
 * no request is pending. lastMessage reads the newest alert dialog. Each step is therefore an
 * action, a wait for the list to reload, and a check of the shown message. The second constructor
 * argument is true or false depending on the test, which changes what a click on a stored method
 * does.
 */
package de.rendavia.mticket.buyticket.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.fragment.web.payment.PaymentWebViewFragment;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.request.ShopServerRule;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Managing the payment methods: adding one through the provider's page (registered once the
 * stand-in confirms it), making it the default, removing it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodFragmentTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    /**
     * Both conditions are needed: the count alone could already match while a reload request is
     * still running.
     */
    private void awaitItems(final PaymentMethodFragment fragment, final int count) throws Exception {
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.adapter.getCount() == count && fragment.pendingTask == null;
            }
        });
    }

    /**
     * Reads the message of the newest alert dialog, where the fragment reports each result.
     */
    private String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void paymentMethodIsAddedThroughItsPageThenMadeDefaultAndRemoved() throws Exception {
        // Credentials must be stored before the activity starts so the fragment loads this
        // customer's methods.
        Screens.login("ben@example.org", "ben-secret");
        final RenteroActivity activity = Screens.start();
        PaymentMethodFragment fragment = Screens.show(activity, new PaymentMethodFragment(activity.getTaskFragment(), true),
                PaymentMethodFragment.TAG);
        // the section "possible" with the three types; the one the app can't use says so
        awaitItems(fragment, 4);
        // Row 3 is the type the app can't use, so clicking it only shows the not-available
        // message.
        fragment.onItemClick(null, null, 3, 3);
        assertEquals(activity.getString(R.string.rentero_payment_not_available_feature), lastMessage());

        // Row 2 opens the provider's page in a PaymentWebViewFragment; the wait lasts until that
        // fragment is found by tag.
        fragment.onItemClick(null, null, 2, 2);
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(PaymentWebViewFragment.FRAGMENT_TAG) != null;
            }
        });
        PaymentWebViewFragment page = (PaymentWebViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PaymentWebViewFragment.FRAGMENT_TAG);
        // Marks the payment on the shop as paid, found by the last path segment of the page's
        // redirect_url, so the shop will list it as stored.
        shop.getShop().markPaid(Uri.parse(page.getArguments().getString("redirect_url")).getLastPathSegment());
        WebView web = (WebView) page.getView().findViewById(R.id.rentero_webview);
        // The web view client has to take over the done link, returning true, which brings the app
        // back to the payment list.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mticket://payment/done"));
        // The list grows from 4 to 6 rows once the added method is stored.
        awaitItems(fragment, 6);
        // Only the part before " Details" is compared.
        assertEquals("Direct debit was added.", lastMessage().split(" Details")[0]);

        Payment stored = (Payment) fragment.adapter.getItem(1);
        fragment.setDefaultPayment(stored);
        awaitItems(fragment, 6);
        assertEquals("Direct debit is now your default payment method.", lastMessage());
        // After the reload, the same row now reports itself as the default.
        assertTrue(((Payment) fragment.adapter.getItem(1)).isDefault());

        fragment.removePayment(stored);
        // Removing it brings the list back to its 4 rows.
        awaitItems(fragment, 4);
        assertEquals("Direct debit was removed.", lastMessage());
    }

    @Test
    public void aStoredPaymentTheAppCantUseIsNotChosenButCanStillBeRemoved() throws Exception {
        Screens.login("anna@example.org", "anna-secret");
        RenteroActivity activity = Screens.start();
        PaymentMethodFragment fragment = Screens.show(activity, new PaymentMethodFragment(activity.getTaskFragment(), false),
                PaymentMethodFragment.TAG);
        // stored: the card, the direct debit and MobilePay; possible: the three types
        awaitItems(fragment, 8);
        fragment.onItemClick(null, null, 3, 3);
        assertEquals(activity.getString(R.string.rentero_payment_not_available_feature), lastMessage());
        assertNull(activity.getTaskFragment().getCartData().getPayment());

        // Shown again with true. Here the same click opens a dialog whose item 1 removes the
        // method, and the list drops to 7 rows.
        fragment = Screens.show(activity, new PaymentMethodFragment(activity.getTaskFragment(), true),
                PaymentMethodFragment.TAG);
        awaitItems(fragment, 8);
        fragment.onItemClick(null, null, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        awaitItems(fragment, 7);
        assertEquals("MobilePay was removed.", lastMessage());
    }
}
