package de.rendavia.mticket;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * Callbacks for the ticket meta download and the ticket sync around it. Both the finished and the
 * failed callback pass the ticket id list, so listeners get the ids on either outcome.
 */
public interface TicketMetaListener {
    /**
     * Called when the download has started.
     *
     * @param size The number of tickets to download
     */
    void onTicketMetaDownloadStarted(int size);

    /**
     * Called when the ticket meta download has finished
     *
     * @param ticketIds A list of ticket ids
     */
    void onTicketMetaDownloadFinished(List<String> ticketIds);

    /**
     * Called when there was a problem with the ticket meta download/saving
     *
     * @param response Response status
     * @param ticketIds A list of ticket ids
     */
    void onTicketMetaDownloadFailed(HttpResponseStatus response, List<String> ticketIds);

    /**
     * Called whenever the meta download has stopped
     */
    void onTicketMetaDownloadStopped();

    /**
     * Called when the ticket sync process has finished
     *
     * @param success Whether the sync ran from start to finish without running into errors
     */
    void onTicketSyncFinished(boolean success);

    /**
     * Called when a problem during the sync occured
     * @param response Response
     */
    void onTicketSyncFailed(HttpResponseStatus response);
}
