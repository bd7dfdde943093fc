package de.rendavia.mticket;

import de.rendavia.mticket.model.resource.Resource;

import java.io.File;

/**
 * Receives one call per saved ticket file, then a single final call once all files have been
 * handled.
 */
public interface TicketFileListener {

    /**
     * Called for a single ticket file
     *
     * @param resource The resource the file belongs to
     * @param file     The file itself
     */
    void onTicketFileSaved(Resource resource, File file);

    /**
     * Called when all ticket files have been handled
     */
    void onTicketFilesFinished();
}
