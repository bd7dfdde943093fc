/*
 * Dialog click listener that opens the system Wi-Fi settings with the stored context, whichever
 * button was pressed; ErrorDialogFactory attaches it for the no-internet status.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener {
    final Context context;

    WifiSettingsClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(i);
    }
}
