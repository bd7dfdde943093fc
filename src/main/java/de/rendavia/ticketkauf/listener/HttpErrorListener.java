/*
 * Callback through which a failed request's status is handed on.
 */
package de.rendavia.ticketkauf.listener;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Told of a failed request: any status but 200 and 401, or a pseudo-code (see HttpResponseStatus).
 */
public interface HttpErrorListener {
    void onHttpError(HttpResponseStatus status);
}
