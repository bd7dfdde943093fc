/*
 * Dialog button listener that calls showSaveFavoriteDialog on the given ProductFragment with the
 * name it was created with, whichever button was pressed.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;

/**
 * Opens the save-favourite dialog again with the rejected name, so that another can be typed.
 */
final class FavoriteNameRetryClickListener implements DialogInterface.OnClickListener {
    final ProductFragment outer;
    final String name;

    FavoriteNameRetryClickListener(ProductFragment productFragment, String name) {
        outer = productFragment;
        this.name = name;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        outer.showSaveFavoriteDialog(name);
    }
}
