/*
 * Holds what a request ended with: a status code that is either an HTTP code or one of the
 * pseudo-codes, plus the server's message and error dialog when an error body carried them. All
 * three values are fixed at construction. Response builds it either from the server's answer or
 * from the exception that ended the call, and BaseResultReceiver copies it into a result Bundle
 * and back.
 */
package de.rendavia.mticket.request;

import android.text.TextUtils;

import de.rendavia.mticket.model.dialog.ErrorDialog;

/**
 * Outcome of a request: the HTTP status code or a pseudo-code (-1 unknown error, 0 server
 * unreachable, 1 no HTTP response, 2 connect timeout, 3 socket timeout, 4 no internet, 5 invalid
 * signature), with the message and the error dialog that the server sent in its error body.
 */
public class HttpResponseStatus {

    private final int statusCode;
    private final String serverMessage;
    private final ErrorDialog errorDialog;

    /**
     * Used for a status with no server text, such as a pseudo-code derived from an exception or a
     * result Bundle that holds no data.
     */
    public HttpResponseStatus(int statusCode) {
        this(statusCode, null, null);
    }

    public HttpResponseStatus(int statusCode, String serverMessage, ErrorDialog errorDialog) {
        this.statusCode = statusCode;
        this.serverMessage = serverMessage;
        this.errorDialog = errorDialog;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Null and the empty string both count as no message, so an error body with "message": ""
     * shows no text.
     */
    public boolean hasServerMessage() {
        return !TextUtils.isEmpty(serverMessage);
    }

    public String getServerMessage() {
        return serverMessage;
    }

    /**
     * @return the dialog the server asked for, or null
     */
    public ErrorDialog getErrorDialog() {
        return errorDialog;
    }
}
