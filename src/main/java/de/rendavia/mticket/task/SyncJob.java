/*
 * Base for jobs that download from the shop server on the calling thread. A job is built with a
 * context and database, optionally wired by reportTo to a ResultReceiver and a Cancelable, and
 * then run. Subclasses call send to report progress and isStopped between steps. fetch performs
 * one request through RequestTask and turns every outcome other than 200 into a Failure that the
 * job can report.
 */
package de.rendavia.mticket.task;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.JsonObject;

import de.rendavia.mticket.Cancelable;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.ServiceResult;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A synchronous download job of the shop server. Run by a service, it reports its results to the
 * service's ResultReceiver and ends early once the service is stopped; run alone, it reports to
 * nobody.
 */
public abstract class SyncJob {

    /** Result code of a failed job; the data holds the status (BaseResultReceiver). */
    public static final int RESULT_FAILED = -1;

    protected final Context context;
    protected final DatabaseHelper dbHelper;
    /**
     * Null until reportTo is called; send then does nothing.
     */
    private ResultReceiver receiver;
    /**
     * Null until reportTo is called; isStopped then always returns false.
     */
    private Cancelable stop;

    protected SyncJob(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * Returns this, so it can be chained before run, e.g. job.reportTo(r, s).run().
     */
    public final SyncJob reportTo(ResultReceiver receiver, Cancelable stop) {
        this.receiver = receiver;
        this.stop = stop;
        return this;
    }

    public abstract void run();

    protected final boolean isStopped() {
        return stop != null && stop.isCancelled();
    }

    protected final void send(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.send(resultCode, resultData);
        }
    }

    /**
     * Calls a service of the shop server (a GET without body, else a POST of the body's JSON).
     *
     * @return the JSON answer of a 200
     * @throws Failure with the status of any other outcome
     */
    public static JsonObject fetch(Context context, URL url, Object body) throws Failure {
        // RequestTask runs the request and returns its result directly; the empty braces create an
        // anonymous subclass of Request.
        ServiceResult<JsonObject> result = RequestTask.performRequest(context,
                new Request<JsonObject>(context, url, body, JsonObject.class, false) {
                }, null);
        // A missing body counts as a failure even when the HTTP status was 200.
        if (result.getData() == null) {
            HttpResponseStatus status = result.getResponse().getStatus();
            // A 200 without data is reported as status -1, so a Failure never carries status 200.
            throw new Failure(status.getStatusCode() == HttpURLConnection.HTTP_OK ? new HttpResponseStatus(-1) : status);
        }
        return result.getData();
    }

    /**
     * A call of the server that failed.
     */
    public static final class Failure extends Exception {

        private final HttpResponseStatus status;

        /**
         * Package-private, so only code in this package creates a Failure; the message reads e.g.
         * "HTTP status 404".
         */
        Failure(HttpResponseStatus status) {
            super("HTTP status " + status.getStatusCode());
            this.status = status;
        }

        /** The failure's result data (BaseResultReceiver). */
        public Bundle toResultData() {
            return BaseResultReceiver.toResultData(status);
        }
    }
}
