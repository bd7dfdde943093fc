/*
 * Passes the value fixed at construction to performRequestPayment on any click; the clicked index
 * is ignored.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;

final class ConfirmPaymentClickListener implements DialogInterface.OnClickListener {
    final ProductFragment outer;
    final String selectedValue;
    ConfirmPaymentClickListener(ProductFragment productFragment, String selectValue) {
        outer = productFragment;
        selectedValue = selectValue;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        outer.performRequestPayment(selectedValue);
    }
}
