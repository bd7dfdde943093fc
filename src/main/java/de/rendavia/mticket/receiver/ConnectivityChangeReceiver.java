/*
 * Reacts to connectivity broadcasts by starting the log upload service whenever an active,
 * connected network exists.
 */
package de.rendavia.mticket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.rendavia.mticket.services.log.LogService;

/**
 * Once the device is connected again, the queued log rows are uploaded.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active. A network that is only
        // connecting does not start the service, and every broadcast that finds a connection calls
        // start again.
        if (network != null && network.isConnected()) {
            LogService.start(context);
        }
    }
}
