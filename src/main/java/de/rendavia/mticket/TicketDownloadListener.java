/*
 * Reports per-ticket download start, finish or failure by id, plus completion of all downloads.
 */
package de.rendavia.mticket;

public interface TicketDownloadListener {
    void onAllTicketDownloadsFinished();

    void onTicketDownloadStarted(String id);

    void onTicketDownloadFinished(String id);

    void onTicketDownloadFailed(String id, int errorCode);
}
