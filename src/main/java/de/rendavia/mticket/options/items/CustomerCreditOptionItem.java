/*
 * Option entry, shown to username/password and TConnect users, that opens the customer-credit
 * screen through RenteroActivity's fragment controller. The options fragment is set as its target
 * so results come back under request code 2.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.credit.CustomerCreditFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class CustomerCreditOptionItem extends BaseOptionItem {

    /**
     * Request code 2 for the target fragment, the same value as in CredentialsChangeOptionItem.
     */
    public static final int REQUEST_CODE_INFO_CHILD = 2;

    public CustomerCreditOptionItem(Context context) {
        super(context, context.getString(R.string.rentero_option_customer_credit), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        // Visible for exactly two login types; any other type, null included, hides the entry.
        return authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.TCONNECT;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // Throws IllegalStateException for any other host, because navigation goes through the
        // RenteroActivity fragment navigator.
        if (!(fragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("couldn't perform Action without RenteroActivity");
        }
        RenteroActivity activity = (RenteroActivity) fragment.getActivity();
        CustomerCreditFragment f = new CustomerCreditFragment();
        // The options fragment becomes the target so the credit screen can report back to it.
        f.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
        activity.getFragmentController().navigateTo(f, null, true, CustomerCreditFragment.TAG);
    }
}
