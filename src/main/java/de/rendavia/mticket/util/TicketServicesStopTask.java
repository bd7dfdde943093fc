/*
 * Background task that stops the ticket sync and ticket download services. It then runs the ticket
 * cleanup and manifest cleanup tasks inline, using the DatabaseHelper from getInstance.
 */
package de.rendavia.mticket.util;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.task.manifest.ManifestCleanupTask;
import de.rendavia.mticket.task.cleanup.TicketCleanupTask;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;

public final class TicketServicesStopTask extends AsyncTask< Void, Void, Void > {

    private Context context;


    public TicketServicesStopTask( Context context ) {
        this.context = context;
    }


    @Override
    protected final Void doInBackground( Void... params ) {
        // The services are only asked to stop; unlike BackendChangeTask, this task does not wait
        // for them to report that they have stopped before the cleanup starts.
        TicketSyncService.stop( context );
        TicketDownloadService.stop( context );

        DatabaseHelper dbHelper = DatabaseHelper.getInstance( context );
        // Tickets are cleaned before the manifest, and each task finishes before the next one
        // starts because run is called directly on this worker thread.
        new TicketCleanupTask( context, dbHelper ).run();
        new ManifestCleanupTask( context, dbHelper ).run();

        BackendManager.getActiveBackend();
        Backend.isSeasonTicketAllowed();

        return null;
    }
}
