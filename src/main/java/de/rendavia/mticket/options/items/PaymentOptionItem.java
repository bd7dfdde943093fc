/*
 * Option entry, shown only to username/password users, that replaces the current screen with the
 * payment-method screen, built from the activity's task fragment.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.payment.PaymentMethodFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class PaymentOptionItem extends BaseOptionItem {


    public PaymentOptionItem(Context context) {
        super(context, context.getString(R.string.rentero_option_payment_methods), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return authType == MobileShopAuthType.USER_PASSWORD;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // getTaskFragment and the fragment controller are only reachable through RenteroActivity,
        // so any other host activity throws.
        if (!(fragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("couldn't perform action without RenteroActivity!");
        }
        RenteroActivity activity = (RenteroActivity) fragment.getActivity();
        // Unlike the credentials and credit entries, no target fragment is set, so nothing is
        // routed back to the options fragment.
        activity.getFragmentController().replaceFragment(new PaymentMethodFragment(activity.getTaskFragment(), true), PaymentMethodFragment.TAG);
    }
}
