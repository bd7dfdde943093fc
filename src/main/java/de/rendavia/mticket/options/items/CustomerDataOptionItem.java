/*
 * Option entry, shown only to username/password users, that opens the customer-data screen with
 * the options fragment as target, under request code 1.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.customer.CustomerDataFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class CustomerDataOptionItem extends BaseOptionItem {

    /**
     * Request code 1, which differs from the value 2 used by the credentials and credit entries.
     */
    public static final int REQUEST_CODE_INFO_CHILD = 1;


    public CustomerDataOptionItem(Context context) {
        super(context, context.getString(R.string.rentero_option_customer_data), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return authType == MobileShopAuthType.USER_PASSWORD;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // The fragment controller is only reachable through RenteroActivity, so any other host
        // activity throws.
        if (!(fragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("couldn't perform Action without RenteroActivity");
        }
        RenteroActivity activity = (RenteroActivity) fragment.getActivity();
        CustomerDataFragment f = new CustomerDataFragment();
        f.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
        // Switches with replaceFragment instead of the navigateTo call that the credentials and
        // credit entries use.
        activity.getFragmentController().replaceFragment(f, CustomerDataFragment.TAG);
    }
}
