/*
 * Decides whether the device can use each active payment method and keeps a localized error
 * message for the first method that fails. resolveErrorCode checks the codes in list order, caches
 * the availability result for each code, and stops at the first problem it finds. getErrorMessage
 * then returns the text that call chose. The cache lasts as long as the checker, so clearCache
 * must be called before the helper classes are asked again.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import de.rendavia.mticket.browserpayment.PaymentCodes;
import de.rendavia.mticket.magnes.MagnesPaymentCodes;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.List;
import java.util.Map;

/**
 * Frontend class that does checks which payments are active for the device, calculate the proper error code and message string.
 */
public final class PaymentAvailabilityChecker
{
    /**
     * The availability results, which are also compared against the values returned by the helper
     * classes' getAvailability in the switch below.
     */
    static final int RETURN_CODE_NO_ERROR = 0;
    static final int RETURN_CODE_NOT_ACTIVE = 1;
    static final int RETURN_CODE_OLD_ANDROID = 2;
    static final int RETURN_CODE_NOT_INTEGRATED = 3;

    /**
     * Availability for each payment code, filled on its first lookup.
     */
    private final Map<String, Integer> resultCache = new ArrayMap<>();
    private final Context context;
    /**
     * String resource chosen by the last resolveErrorCode call, where 0 means no message.
     * getErrorMessage reads it.
     */
    private int errorResId;

    public PaymentAvailabilityChecker(final Context context)
    {
        this.context = context;
    }

    /**
     * Resolves the associated error code depending on the passed payment method codes
     * @param activePayments list of active payment method codes
     * @return error code of the first payment method that is not available, or 0
     */
    public final int resolveErrorCode(final List<String> activePayments)
    {
        // Reset first so that a call which passes leaves no message from an earlier failure.
        errorResId = 0;
        int result = 0;

        if (activePayments != null)
        {
            if (activePayments.size() > 0)
            {
                for (String payment_code : activePayments)
                {
                    Integer resultOfThisPaymentCode = resultCache.get(payment_code);
                    if (resultOfThisPaymentCode == null)
                    {
                        // Two codes ask helper classes, one code is fixed as not integrated, and
                        // any other code counts as not active.
                        if ("browser".equals(payment_code))
                        {
                            resultOfThisPaymentCode = PaymentCodes.getAvailability();
                        }
                        else if ("magnes".equals(payment_code))
                        {
                            resultOfThisPaymentCode = MagnesPaymentCodes.getAvailability();
                        }
                        else if ("MobilePay-AppSwitch-SDK".equals(payment_code))
                        {
                            resultOfThisPaymentCode = RETURN_CODE_NOT_INTEGRATED;
                        }
                        else
                        {
                            resultOfThisPaymentCode = RETURN_CODE_NOT_ACTIVE;
                        }
                        resultCache.put(payment_code, resultOfThisPaymentCode);
                    }
                    // Example: for ["browser", "x"] where the browser check yields 0, the loop
                    // passes the default case, then "x" yields 1, the outdated-app message is set
                    // and 1 is returned.
                    result = resultOfThisPaymentCode;
                    switch (resultOfThisPaymentCode)
                    {
                        case RETURN_CODE_NOT_ACTIVE:
                            errorResId = R.string.rentero_payment_not_available_old_app;
                            return result;
                        case RETURN_CODE_NOT_INTEGRATED:
                            if ("browser".equals(payment_code))
                            {
                                // no specific message for the browser payment
                                errorResId = 0;
                            }
                            else
                            {
                                errorResId = R.string.rentero_payment_not_available_feature;
                            }
                            return result;
                        case RETURN_CODE_OLD_ANDROID:
                            errorResId = R.string.rentero_payment_not_available_old_android;
                            return result;
                        // 0 or any unlisted value moves on to the next code.
                        default:
                    }
                }
            }
        }
        // A null list, an empty list or a list where every code passes returns 0, with errorResId
        // still 0.
        return RETURN_CODE_NO_ERROR;
    }

    public final CharSequence getErrorMessage()
    {
        // Null after a call that found no problem or that found the browser code not integrated.
        return (errorResId == 0) ? null : context.getText(errorResId);
    }

    public final void clearCache()
    {
        resultCache.clear();
    }
}
