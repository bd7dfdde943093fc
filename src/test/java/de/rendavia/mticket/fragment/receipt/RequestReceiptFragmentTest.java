/*
 * Checks the receipt flow when the shop cannot find the purchase. After a login, the activity is
 * built from an intent that asks for the receipt of an unknown purchase id. The test waits for the
 * alert dialog that the failed request raises, then expects the receipt screen's message view to
 * hold the error_receipt string.
 */
package de.rendavia.mticket.fragment.receipt;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.request.ShopServerRule;
import de.rentero.mobile.android.wienerlinien.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The receipt screen, opened by the app's intent: a request that fails says so under the error.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestReceiptFragmentTest {

    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    @Test
    public void aFailedRequestSaysThatItFailed() throws Exception {
        // The login happens before the activity exists, so the receipt request goes out for a
        // logged-in user.
        Screens.login("anna@example.org", "anna-secret");
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class, new RenteroIntentBuilder()
                .withReceipt("no-such-purchase").createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The dialog marks the end of the request, so reading the message before it appears could
        // see the text not yet replaced.
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_receipt),
                ((TextView) activity.findViewById(R.id.receipt_message)).getText().toString());
    }
}
