/*
 * Receives the requested resource's stream; a queued request may deliver null.
 */
package de.rendavia.mticket.bootstrap;

import java.io.InputStream;

public interface ResourceCallback {
    void onStreamReady(InputStream stream);
}
