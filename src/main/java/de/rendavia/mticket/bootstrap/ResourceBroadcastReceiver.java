/*
 * Turns ResourceService's local broadcasts into callbacks. A finished batch notifies every
 * resource listener. A loaded file is first handed to each matching queued request and then
 * announced, with its resource, to every resource listener.
 */
package de.rendavia.mticket.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.rendavia.mticket.TicketFileListener;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.services.resources.ResourceService;

import java.io.File;

/**
 * Registered once by RenteroLibrary.initialize. Serves queued resource requests and notifies
 * resource listeners.
 */
final class ResourceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ResourceService.ACTION_FINISHED.equals(intent.getAction())) {
            intent.getBooleanExtra(ResourceService.RESULT_SUCCESS, false);
            intent.getSerializableExtra("exception");

            for(TicketFileListener listener : RenteroLibrary.resourceListeners) {
                listener.onTicketFilesFinished();
            }

        } else if (ResourceService.ACTION_FILE_LOADED.equals(intent.getAction())) {
            String path = intent.getStringExtra(ResourceService.RESULT_PATH);
            File file;
            // A missing path means no file; matching requests and listeners then get null, which
            // PendingResourceRequest turns into a null stream.
            if (path == null) {
                file = null;
            } else {
                file = new File(path);
            }

            Resource resource = intent.getParcelableExtra(ResourceService.RESULT_RESOURCE);

            // Serve and drop every pending request waiting for this resource
            for(int index = RenteroLibrary.pendingResourceRequests.size() - 1; index >= 0; --index) {
                // Walking backwards keeps the remaining indexes valid after each removal; queued
                // requests are served before the general listeners hear of the file.
                PendingFileCallback pending = RenteroLibrary.pendingResourceRequests.get(index);
                if (pending.matches(resource)) {
                    pending.onFileLoaded(file);
                    RenteroLibrary.pendingResourceRequests.remove(index);
                }
            }

            // Listeners are told of the file even when no request was waiting for it.
            for(TicketFileListener listener : RenteroLibrary.resourceListeners) {
                listener.onTicketFileSaved(resource, file);
            }

        }
    }
}
