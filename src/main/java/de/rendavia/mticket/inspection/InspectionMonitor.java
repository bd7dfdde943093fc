/*
 * A single BroadcastReceiver passes inspection broadcasts on to a set of listeners. It registers
 * itself on the application context when the first listener arrives and unregisters when the last
 * one leaves, so register and unregister calls must pair up per listener. Any action other than
 * STARTED is delivered as finished.
 */
package de.rendavia.mticket.inspection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners of the ticket inspection events, which the inspection device broadcasts
 * (ACTION_STARTED, ACTION_FINISHED); it receives them while a listener is registered.
 */
public class InspectionMonitor extends BroadcastReceiver {

    public static final String ACTION_STARTED = InspectionMonitor.class.getName() + ".STARTED";

    public static final String ACTION_FINISHED = InspectionMonitor.class.getName() + ".FINISHED";

    /**
     * A copy-on-write set lets onReceive iterate while listeners register or unregister; each
     * iteration sees a snapshot of the set.
     */
    private final CopyOnWriteArraySet<InspectionListener> listeners = new CopyOnWriteArraySet<>();

    public void register(Context context, InspectionListener listener) {
        // add returns false for a listener already present, so a duplicate neither grows the set
        // nor registers the receiver a second time.
        if (listeners.add(listener) && listeners.size() == 1) {
            IntentFilter filter = new IntentFilter(ACTION_STARTED);
            filter.addAction(ACTION_FINISHED);
            // Registered on the application context, not the given one, so unregister can undo it
            // from any context of the same app.
            context.getApplicationContext().registerReceiver(this, filter);
        }
    }

    public void unregister(Context context, InspectionListener listener) {
        // remove returns false for an unknown listener, so unregistering one that was never added
        // does nothing and never calls unregisterReceiver.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.getApplicationContext().unregisterReceiver(this);
        }
    }

    public void release(Context context, ActivityCallback callback) {
        unregister(context, callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (InspectionListener listener : listeners) {
            // The action is checked per listener, and anything other than STARTED, including a
            // null action, becomes onInspectionFinished.
            if (ACTION_STARTED.equals(intent.getAction())) {
                listener.onInspectionStarted(new InspectionInfo());
            } else {
                listener.onInspectionFinished();
            }
        }
    }
}
