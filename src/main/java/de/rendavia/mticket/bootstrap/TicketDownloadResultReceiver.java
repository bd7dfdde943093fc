/*
 * Relays ticket download results from TicketDownloadService to every registered
 * TicketDownloadListener on the Handler's thread, and the result code picks the listener method.
 * Each result bundle carries a ticket id, which is passed along for single-ticket events.
 */
package de.rendavia.mticket.bootstrap;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;

import de.rendavia.mticket.TicketDownloadListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.mticket.task.SyncJob;

import java.util.Iterator;

@SuppressLint({"ParcelCreator"})
final class TicketDownloadResultReceiver extends BaseResultReceiver {
    public TicketDownloadResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle bundle) {
        // Read before the switch, so the bundle must be non-null even for code 2, whose callback
        // takes no id.
        String ticketId = bundle.getString("ticket_id");
        TicketDownloadListener listener;
        switch(resultCode) {
            // A failure converts the bundle into a status and reports its status code together
            // with the ticket id.
            case SyncJob.RESULT_FAILED:
                HttpResponseStatus httpResponseStatus = super.convertResultDataToHttpResponseStatus(bundle);

                // The listener call sits in the loop's update clause, so it runs once per listener
                // right after next(); with no listeners nothing is called, though the status has
                // still been read.
                for(Iterator<TicketDownloadListener> iterator = RenteroLibrary.ticketDownloadListeners.iterator(); iterator.hasNext(); listener.onTicketDownloadFailed(ticketId, httpResponseStatus.getStatusCode())) {
                    listener = iterator.next();
                }

                return;
            // Code 0 marks the start of one ticket, code 1 its end and code 2 the end of all
            // downloads.
            case 0:
                for(Iterator<TicketDownloadListener> iterator = RenteroLibrary.ticketDownloadListeners.iterator(); iterator.hasNext(); listener.onTicketDownloadStarted(ticketId)) {
                    listener = iterator.next();
                }

                return;
            case 1:
                for(Iterator<TicketDownloadListener> iterator = RenteroLibrary.ticketDownloadListeners.iterator(); iterator.hasNext(); listener.onTicketDownloadFinished(ticketId)) {
                    listener = iterator.next();
                }

                return;
            case 2:
                for(Iterator<TicketDownloadListener> iterator = RenteroLibrary.ticketDownloadListeners.iterator(); iterator.hasNext(); listener.onAllTicketDownloadsFinished()) {
                    listener = iterator.next();
                }
            // Code 2 falls through to here, and any other code is ignored.
            default:
        }
    }

}
