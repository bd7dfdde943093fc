/*
 * Option entry, shown only to username/password users, that opens the credentials-change screen
 * with the options fragment as target, so results come back to it under request code 2.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.credentials.CredentialsChangeFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class CredentialsChangeOptionItem extends BaseOptionItem {

    /**
     * Request code handed to setTargetFragment; CustomerCreditOptionItem uses the same value 2.
     */
    public static final int REQUEST_CODE_INFO_CHILD = 2;

    public CredentialsChangeOptionItem(Context context) {
        super(context, context.getString(R.string.rentero_option_credentials), null);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return authType == MobileShopAuthType.USER_PASSWORD;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // Navigation goes through RenteroActivity's fragment controller, so any other host
        // activity throws.
        if (!(fragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("couldn't perform Action without RenteroActivity");
        }
        RenteroActivity activity = (RenteroActivity) fragment.getActivity();
        CredentialsChangeFragment f = new CredentialsChangeFragment();
        // Linking the new screen to the options fragment lets it send a result back to the
        // fragment that opened it.
        f.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
        activity.getFragmentController().navigateTo(f, null, true, CredentialsChangeFragment.TAG);
    }
}
