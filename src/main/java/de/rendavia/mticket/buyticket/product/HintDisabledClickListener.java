/*
 * Turns off the validity hint by storing false under SHOW_VALIDITY_HINT through the application
 * context, so the setting outlives the fragment.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;

final class HintDisabledClickListener implements DialogInterface.OnClickListener {

    final ProductFragment outer;

    HintDisabledClickListener(ProductFragment productFragment) {
        outer = productFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Prefs.putBoolean(outer.getActivity().getApplicationContext(), MobileShopPrefKey.SHOW_VALIDITY_HINT, Boolean.valueOf(false));
    }
}
