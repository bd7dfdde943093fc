/*
 * Queued request that names its sender, tests a loaded resource for a match and receives the
 * loaded file.
 */
package de.rendavia.mticket.bootstrap;

import de.rendavia.mticket.model.resource.Resource;

import java.io.File;

abstract class PendingFileCallback {
    public abstract Object getSender();

    public abstract boolean matches(Resource resource);

    public abstract void onFileLoaded(File file);
}
