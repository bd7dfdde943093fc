/*
 * Turns the end of a request into a status and an optional cause. The package-private constructor
 * takes the server's code and body; for any code but 200 it pulls "message" and "errorDialog" out
 * of a JSON error body. The public constructors take the exception or OutOfMemoryError that ended
 * the call, and they map it to a pseudo-code based on the exception type and the device's network
 * state. getError() is never null, and its exception is null exactly when the server answered.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.model.dialog.ErrorDialog;
import de.rendavia.mticket.util.GsonProvider;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * What a request got back: its status, and the exception that ended it (none for an answer of
 * the server). An error body of the server is {"message", "errorDialog"}.
 */
public class Response {

    private final HttpResponseStatus status;
    private final Failure error;

    /**
     * Called by Request.execute() after the server answered, with the body already read as text
     * (never null).
     */
    Response(int statusCode, String body) {
        String message = null;
        ErrorDialog dialog = null;
        // A 200 body is the payload that Request parses, so it is never searched for an error
        // message.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            try {
                // An empty body, HTML or a JSON array throws a RuntimeException here. The status
                // then carries no message and no dialog.
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                JsonElement text = json.get("message");
                // A "message" that is an object or an array is ignored rather than turned into
                // text.
                message = text != null && text.isJsonPrimitive() ? text.getAsString() : null;
                // When the body has no "errorDialog", Gson gets a null element and returns null.
                dialog = GsonProvider.getGson().fromJson(json.get("errorDialog"), ErrorDialog.class);
            } catch (RuntimeException e) {
                // not a JSON error body: the status alone
            }
        }
        status = new HttpResponseStatus(statusCode, message, dialog);
        // An empty Failure rather than null, so callers can call getError().getException() without
        // a check.
        error = new Failure(null);
    }

    public Response(Context context, Exception exception) {
        status = new HttpResponseStatus(toStatusCode(context, exception));
        error = new Failure(exception);
    }

    /**
     * Always the unknown-error code -1, without checking the network.
     */
    public Response(Context context, OutOfMemoryError error) {
        status = new HttpResponseStatus(-1);
        this.error = new Failure(error);
    }

    /**
     * The order of the checks decides the code. A non-IOException always gives -1. Any IOException
     * while no network is connected gives 4, so an UnknownHostException while offline gives 4 and
     * not 0. Only after that do timeouts, host errors and TLS errors get their own codes, and any
     * other IOException gives 1.
     */
    private static int toStatusCode(Context context, Exception e) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network.
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        if (!(e instanceof IOException)) {
            return -1;
        } else if (network == null || !network.isConnected()) {
            return 4;
        } else if (e instanceof SocketTimeoutException) {
            // A timeout while connecting names the connect in its message (JDK and Android).
            String message = String.valueOf(e.getMessage()).toLowerCase(Locale.US);
            // For example, "connect timed out" gives 2 and "Read timed out" gives 3. A null
            // message becomes "null" and gives 3.
            return message.contains("connect") ? 2 : 3;
        } else if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            return 0;
        } else if (e instanceof SSLException) {
            return 5;
        }
        return 1;
    }

    /**
     * getStatus() and getHttpResponse() return the same object.
     */
    public HttpResponseStatus getStatus() {
        return status;
    }

    public HttpResponseStatus getHttpResponse() {
        return status;
    }

    /**
     * Never null; its exception is null when the server answered.
     */
    public Failure getError() {
        return error;
    }

    /**
     * Wraps the Throwable so that even an answered request has a non-null error holder.
     */
    public static final class Failure {

        private final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }

        public Throwable getException() {
            return exception;
        }
    }
}
