/*
 * Sends bare broadcast intents, with no extras and no target package.
 */
package apphost;

import android.content.Context;
import android.content.Intent;

import de.rendavia.mticket.inspection.InspectionMonitor;

/**
 * Stand-in for the ticket inspection device, which these machines lack: it tells the app that an
 * inspection started or finished, as the broadcasts that the app's InspectionMonitor receives.
 */
public final class InspectionDevice {

    private InspectionDevice() {
    }

    public static void started(Context context) {
        context.sendBroadcast(new Intent(InspectionMonitor.ACTION_STARTED));
    }

    public static void finished(Context context) {
        context.sendBroadcast(new Intent(InspectionMonitor.ACTION_FINISHED));
    }
}
