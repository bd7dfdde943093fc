/*
 * Option entry, shown only to username/password users, that replaces the current screen with the
 * TConnect permissions list.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.tconnect.TConnectListFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class TConnectOptionItem extends BaseOptionItem {

    public TConnectOptionItem(Context context) {
        super(context, context.getString(R.string.rentero_option_tconnect_permissions), null);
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
            throw new IllegalStateException("couldn't perform action without RenteroActivity");
        }
        RenteroActivity activity = (RenteroActivity) fragment.getActivity();
        // Passes null as the tag and sets no target fragment, unlike the other navigating entries.
        activity.getFragmentController().replaceFragment(new TConnectListFragment(), null);
    }
}
