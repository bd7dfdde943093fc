/*
 * Closes the dialog on click and touches no fragment state; the kept fragment reference is never
 * read.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final ProductFragment outer;
    DismissClickListener(ProductFragment productFragment) {
        outer = productFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
