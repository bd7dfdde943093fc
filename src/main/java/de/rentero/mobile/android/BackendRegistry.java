package de.rentero.mobile.android;

import com.github.pxlplnt.androrm.seo.ridb.views.BackendWienerlinienLive;

import de.rendavia.mticket.backend.Backend;

/**
 * Public mutable array of available backends.
 */
public final class BackendRegistry {
    public static final Backend[] backends = new Backend[] {
	new BackendWienerlinienLive()
    };
}
