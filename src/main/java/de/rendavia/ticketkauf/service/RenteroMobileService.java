/*
 * A bound Android service; every bind gets the same binder, which holds a reference back to this
 * service instance.
 */
package de.rendavia.ticketkauf.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RenteroMobileService extends Service {
    private final ServiceBinder binder = new ServiceBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
	return binder;
    }
}
