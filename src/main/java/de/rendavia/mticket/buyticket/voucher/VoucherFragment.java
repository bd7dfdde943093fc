/*
 * The voucher step of the purchase flow, which shows only a fixed message that vouchers cannot be
 * redeemed.
 */
package de.rendavia.mticket.buyticket.voucher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * The voucher screen of a purchase (argument "origin"). Redeeming vouchers is a feature this app
 * does not have, which the screen says.
 */
public class VoucherFragment extends PurchaseBaseFragment {

    /**
     * The no-argument constructor the platform needs to recreate the fragment.
     */
    public VoucherFragment() {
    }

    public VoucherFragment(ContentFragmentHost host) {
        super(host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class runs first; any view it returns is not used, as the screen is a single
        // text row.
        super.onCreateView(inflater, container, savedInstanceState);
        TextView text = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, container, false);
        text.setText(R.string.text_product_voucher_feature_is_missing);
        return text;
    }
}
