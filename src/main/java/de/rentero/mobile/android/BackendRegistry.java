/*
 * Lists the available backends in one public array, which holds a single instance.
 */
package de.rentero.mobile.android;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendWienerlinienLive;

public final class BackendRegistry {
    public static final Backend[] backends = new Backend[] {
	new BackendWienerlinienLive()
    };
}
