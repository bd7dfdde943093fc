/*
 * Binder that gives clients in the same package the RenteroMobileService that owns it.
 */
package de.rendavia.ticketkauf.service;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    final RenteroMobileService service;

    public ServiceBinder(RenteroMobileService service) {
	this.service = service;
    }
}
