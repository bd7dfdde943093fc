package de.rendavia.mticket;

import android.net.Uri;

/**
 * Makes the app's deep links that the browser returns to.
 */
public interface DeepLinkHandler {

    /**
     * A new link, caught by RenteroActivity (scheme "mticket"), that carries the result code of
     * a finished browser flow (see {@link DeepLinkManager#getRequestCode(Uri)}).
     */
    Uri getBrowserDoneUrl();
}
