/*
 * Drives the login screen against the shop server that ShopServerRule provides. Each test starts
 * the main activity, shows a LoginFragment and fills in or clicks its views. It then waits until
 * the fragment's task field is null again and reads the stored login state through CacheCleaner.
 * The first test checks that a failed password login leaves an anonymous auth type and no stored
 * credentials, and that the right password then switches to user-password login. The second checks
 * that the guest choice logs in anonymously and returns a priced cart to its target fragment.
 */
package de.rendavia.mticket.fragment.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroActivityTest;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.util.GsonProvider;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login with user name and password against the shop: a wrong password is forgotten, the right
 * one logs the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /**
     * JUnit applies this rule around every test method, so the login and pricing requests below
     * run while its shop server is in place.
     */
    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Types the fixed user name and the given password, presses the login button, and blocks until
     * fragment.task is null, which marks the request as finished. The assertions after each call
     * therefore see that request's outcome.
     */
    private void login(final LoginFragment fragment, String password) throws Exception {
        ((EditText) fragment.getView().findViewById(R.id.login_user_name)).setText("anna@example.org");
        ((EditText) fragment.getView().findViewById(R.id.login_password)).setText(password);
        fragment.getView().findViewById(R.id.login_button).performClick();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.task == null;
            }
        });
    }

    @Test
    public void wrongPasswordIsForgottenRightOneLogsIn() throws Exception {
        RenteroActivity activity = Screens.start();
        LoginFragment fragment = Screens.show(activity, new LoginFragment(activity.getTaskFragment()), LoginFragment.TAG);

        // A guest stays a guest: nobody was logged in, so no logout deletes his tickets.
        Prefs.put(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.ANONYMOUS.name());
        // The auth type was set to ANONYMOUS just before, so this failed attempt must leave it as
        // it was and store nothing as credentials.
        login(fragment, "wrong");
        assertEquals(MobileShopAuthType.ANONYMOUS, CacheCleaner.getAuthType(context));
        assertFalse(CacheCleaner.hasStoredCredentials(context));
        assertFalse(CacheCleaner.isAuthenticated(context));

        // The same fragment is reused, so this also shows that a failed attempt leaves the screen
        // ready for another try.
        login(fragment, "anna-secret");
        assertEquals(MobileShopAuthType.USER_PASSWORD, CacheCleaner.getAuthType(context));
        assertTrue(CacheCleaner.isAuthenticated(context));
        assertEquals("anna@example.org", CacheCleaner.getUsername(context));
    }

    @Test
    public void aGuestMayBuyWithoutAnAccount() throws Exception {
        RenteroActivity activity = Screens.start();
        // ResultScreen exposes the resultCode and data it receives, and the assertions at the end
        // read both.
        RenteroActivityTest.ResultScreen product = Screens.show(activity, new RenteroActivityTest.ResultScreen(), "product");
        CartPriceRequestBody cart = new CartPriceRequestBody();
        // The cart holds one product parsed with the app's Gson, which accepts the single-quoted
        // JSON.
        cart.getCart().addProduct(GsonProvider.getGson().fromJson("{'guid':'b1','productKey':{'id':301},'count':'1'}",
                CartProduct.class));
        final LoginFragment fragment = new LoginFragment(activity.getTaskFragment(), cart);
        // The target fragment is where LoginFragment delivers its result, so the test reads it
        // there rather than from the activity.
        fragment.setTargetFragment(product, 30);
        Screens.show(activity, fragment, LoginFragment.TAG);

        // Because the fragment was built with a cart, the assertions show that the guest choice
        // both marks the user as authenticated ANONYMOUS and returns that cart priced with an
        // anonymous checkout.
        fragment.getView().findViewById(R.id.login_anonymous).performClick();
        Screens.await(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.task == null;
            }
        });
        assertEquals(MobileShopAuthType.ANONYMOUS, CacheCleaner.getAuthType(context));
        assertTrue(CacheCleaner.isAuthenticated(context));
        assertEquals(Activity.RESULT_OK, product.resultCode);
        // The priced cart comes back as a parcelable extra in the result intent, under
        // LoginFragment.EXTRA_PRICE_RESPONSE.
        CartPriceResponse priced = product.data.getParcelableExtra(LoginFragment.EXTRA_PRICE_RESPONSE);
        assertEquals("anonymous", priced.getCart().getCheckout().getType());
    }
}
