/*
 * Holds a resource request made while ResourceService is busy, and later hands the caller an open
 * stream on the loaded file.
 */
package de.rendavia.mticket.bootstrap;

import de.rendavia.mticket.model.resource.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class PendingResourceRequest extends PendingFileCallback {
    final ResourceCallback callback;
    final String resourceKey;
    final Object sender;

    PendingResourceRequest(String resourceKey, Object sender, ResourceCallback callback) {
        this.resourceKey = resourceKey;
        this.sender = sender;
        this.callback = callback;
    }

    @Override
    public final boolean matches(Resource resource) {
        // Matches on key equality only, so every queued request for the same key is served by a
        // single load.
        return this.resourceKey.equals(resource.getKey());
    }

    @Override
    public final Object getSender() {
        return this.sender;
    }

    @Override
    public final void onFileLoaded(File file) {
        // The stream stays null when no file was loaded or it cannot be opened; the callback still
        // runs either way, so it must accept null, and it owns any stream it gets.
        FileInputStream stream = null;
        if (file != null) {
            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
            }
        }

        this.callback.onStreamReady(stream);
    }
}
