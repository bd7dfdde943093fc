/*
 * Does nothing on click, so any closing of the dialog is left to the dialog's own button handling.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    final ProductFragment outer;

    NoOpClickListener(ProductFragment productFragment) {
        outer = productFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
    }
}
