/*
 * Toggle entry for fingerprint confirmation, shown only to username/password users and backed by a
 * stored boolean preference that defaults to true. Turning it off writes the preference directly;
 * turning it on is left to the options fragment.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

public class FingerprintOptionItem extends BaseOptionItem {

    /**
     * The fragment given at construction; onAction uses it instead of its own argument.
     */
    private final BaseOptionFragment mFragment;
    private boolean mChecked;

    public FingerprintOptionItem(Context context, BaseOptionFragment fragment) {
        super(context, context.getString(R.string.rentero_option_fingerprint), context.getString(R.string.rentero_option_fingerprint_description));

        // The preference counts as on when it has never been written.
        mChecked = Prefs.getBoolean(context, MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);

        mFragment = fragment;
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return authType == MobileShopAuthType.USER_PASSWORD;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // mChecked holds the value read by the constructor or by the last getCheckboxState call.
        if (mChecked) {
            // Turning off stores false and redraws the list, which calls getCheckboxState and
            // reads the new value.
            Prefs.put(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, Boolean.valueOf(false));
            mFragment.notifyListChanged();
        } else {
            // Turning on does not write the preference here; BaseOptionFragment.enableFingerprint
            // is in charge of that step.
            mFragment.enableFingerprint();
        }
    }

    @Override
    public int getCheckboxState() {
        // Re-reads the preference on each call so the checkbox follows changes made outside this
        // item.
        mChecked = Prefs.getBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);

        return mChecked ? CHECK_CHECKED : CHECK_UNCHECKED;
    }

}
