/*
 * Starts and controls the ticket sync as a job and names the file that holds the week colours.
 * Unlike the other sync services, start passes no Intent extras. As a result, run ignores its
 * intent and builds a TicketSyncTask from the service and the shared database helper only,
 * reporting to the caller's receiver.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.services.JobService;
import de.rendavia.mticket.task.ticket.TicketSyncTask;

import java.io.File;

/**
 * Runs the ticket sync (TicketSyncTask, which names the result codes).
 */
public class TicketSyncService extends JobService {

    public static final String TAG = TicketSyncService.class.getSimpleName();

    public TicketSyncService() {
        super(TAG);
    }

    /**
     * @return false while a sync is running
     */
    public static boolean start(Context context, ResultReceiver receiver) {
        return start(context, TicketSyncService.class, receiver, null);
    }

    public static void stop(Context context) {
        stop(TicketSyncService.class);
    }

    public static boolean isRunning(Context context) {
        return isRunning(TicketSyncService.class);
    }

    /**
     * The week colours of the last sync, encrypted (common.CryptoHelper).
     */
    public static File getTicketTemplateColorFile(Context context) {
        // The file sits in the app's private files directory under a fixed name, so every call
        // returns the same path. The method only names the file and neither creates nor reads it.
        return new File(context.getFilesDir(), "ticket_week_colors");
    }

    @Override
    protected void run(Intent intent, ResultReceiver receiver) {
        new TicketSyncTask(this, DatabaseHelper.getInstance(this)).reportTo(receiver, this).run();
    }
}
