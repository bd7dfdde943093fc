/*
 * Restarts manifest syncing: stops ManifestSyncService, then asks RenteroLibrary for a new sync,
 * both with the application context.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;

final class ManifestResyncRunnable
        implements Runnable {
    final ManifestResyncListener listener;
    final boolean state;

    ManifestResyncRunnable(ManifestResyncListener paramListener, boolean paramBoolean) {
        listener = paramListener;
        state = paramBoolean;
    }

    @Override
    public final void run() {
        // The stored state flag is not read, so every state change, true or false, triggers the
        // same stop-then-sync.
        ManifestSyncService.stop(listener.activity.getApplicationContext());
        RenteroLibrary.syncManifest(listener.activity.getApplicationContext(), true, false);
    }
}
