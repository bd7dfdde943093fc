/*
 * Checks that resolveErrorCode returns the code of the first unavailable payment in the list and
 * sets the matching message. "browser" alone gives 0 and no message. With "browser", "magnes",
 * "paypal" magnes comes first and gives 3, and with "paypal", "magnes" paypal comes first and
 * gives 1.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import de.rentero.mobile.android.wienerlinien.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentAvailabilityCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PaymentAvailabilityChecker checker = new PaymentAvailabilityChecker(context);

    private void assertResult(int code, Integer messageId, String... payments) {
        // A null array passes a null list rather than an empty one.
        assertEquals(code, checker.resolveErrorCode(payments == null ? null : Arrays.asList(payments)));
        assertEquals(messageId == null ? null : context.getText(messageId).toString(),
                checker.getErrorMessage() == null ? null : checker.getErrorMessage().toString());
    }

    @Test
    public void firstUnavailablePaymentGivesTheCode() {
        assertResult(0, null, "browser");
        assertResult(3, R.string.rentero_payment_not_available_feature, "browser", "magnes", "paypal");
        assertResult(3, R.string.rentero_payment_not_available_feature, "MobilePay-AppSwitch-SDK");
        assertResult(1, R.string.rentero_payment_not_available_old_app, "paypal", "magnes");
        // A later call without payments resets the message.
        assertResult(0, null, (String[]) null);
    }
}
