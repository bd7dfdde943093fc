/*
 * Starts and controls the ticket download as a job. The start method puts an optional list of
 * ticket ids into the Intent, and run passes that list, possibly null, to a TicketDownloadTask.
 * The task also gets the shared database helper and reports to the caller's receiver. The shorter
 * start overload just passes null for the list.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.services.JobService;
import de.rendavia.mticket.task.ticket.TicketDownloadTask;

import java.util.ArrayList;

/**
 * Runs the ticket download (TicketDownloadTask): result codes -1 failed (status in the data),
 * 0 started, 1 finished, 2 all finished; the data always holds "ticket_id".
 */
public class TicketDownloadService extends JobService {

    public static final String TAG = TicketDownloadService.class.getSimpleName();
    /**
     * Key shared by start, which writes the id list, and run, which reads it back.
     */
    private static final String EXTRA_TICKET_IDS = "ticket_ids";

    public TicketDownloadService() {
        super(TAG);
    }

    /**
     * Downloads the tickets that have no data yet.
     *
     * @return false while a download is running
     */
    public static boolean start(Context context, ResultReceiver receiver) {
        return start(context, receiver, null);
    }

    /**
     * A null list is put into the extra as is, so run reads back null. An empty list, unlike null,
     * reaches the task as an empty list.
     */
    public static boolean start(Context context, ResultReceiver receiver, ArrayList<String> ticketIds) {
        return start(context, TicketDownloadService.class, receiver,
                new Intent().putStringArrayListExtra(EXTRA_TICKET_IDS, ticketIds));
    }

    public static void stop(Context context) {
        stop(TicketDownloadService.class);
    }

    public static boolean isRunning(Context context) {
        return isRunning(TicketDownloadService.class);
    }

    @Override
    protected void run(Intent intent, ResultReceiver receiver) {
        // getStringArrayListExtra yields null when start was given null, so the task receives null
        // in that case rather than an empty list.
        new TicketDownloadTask(this, DatabaseHelper.getInstance(this), intent.getStringArrayListExtra(EXTRA_TICKET_IDS))
                .reportTo(receiver, this).run();
    }
}
