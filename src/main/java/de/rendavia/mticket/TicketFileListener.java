package de.rendavia.mticket;

import de.rendavia.mticket.model.ticket.Ticket;

import java.io.File;

/**
 * Receives one call per saved ticket file, then a single final call once all files have been
 * handled.
 */
public interface TicketFileListener {

    /**
     * Called for a single ticket file
     *
     * @param ticket The ticket the file belongs to
     * @param file   The ticket file itself
     */
    void onTicketFileSaved(Ticket ticket, File file);

    /**
     * Called when all ticket files have been handled
     */
    void onTicketFilesFinished();
}
