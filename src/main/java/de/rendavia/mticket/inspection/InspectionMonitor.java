package de.rendavia.mticket.inspection;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners of the ticket inspection events.
 */
public class InspectionMonitor {

    private final CopyOnWriteArraySet<InspectionListener> listeners = new CopyOnWriteArraySet<>();

    public void register(Context context, InspectionListener listener) {
        listeners.add(listener);
    }

    public void unregister(Context context, InspectionListener listener) {
        listeners.remove(listener);
    }

    public void release(Context context, ActivityCallback callback) {
        unregister(context, callback);
    }
}
