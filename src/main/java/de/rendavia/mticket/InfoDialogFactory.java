/*
 * Supplies an AlertDialog builder titled with the info string and carrying the shared neutral
 * dialog_set button.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;

import de.rentero.mobile.android.wienerlinien.R;

public final class InfoDialogFactory {

    public static AlertDialog.Builder createInfoBuilder(Context context) {
        return BaseAlertDialog.createNeutralBuilder(context)
                .setTitle(R.string.info);
    }
}
