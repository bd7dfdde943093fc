/*
 * Runs one Request on an AsyncTask background thread and hands the outcome to a ResultListener on
 * the main thread. performRequest wraps the data, or any caught Exception or OutOfMemoryError, in
 * a ServiceResult; onPostExecute then calls onFailure for RequestException errors and onResult for
 * everything else, and calls neither when cancelled.
 */
package de.rendavia.ticketkauf.service;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.Cancelable;
import de.rendavia.mticket.exception.RequestException;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.request.Response;
import de.rendavia.mticket.common.Logger;

public class RequestTask<T> extends AsyncTask<Request<T>, Void, ServiceResult<T>> implements Cancelable {

    public static final String TAG = RequestTask.class.getSimpleName();
    /** Context used to create error response. */
    private final Context context;
    /** Receives the request result. Must not be {@code null}. */
    private final ResultListener<T> listener;

    public RequestTask(Context context, ResultListener<T> listener) {
	if (context == null) {
	    throw new NullPointerException("context == null");
	}
	if (listener == null) {
	    throw new NullPointerException("listener == null");
	}

	this.context = context;
	this.listener = listener;
    }

    @Override
    protected ServiceResult<T> doInBackground(Request<T>... params) {
	// Only the first request is run: extra params are ignored, and an empty array throws.
	return performRequest(context, params[0], this);
    }

    @Override
    protected void onPostExecute(ServiceResult<T> result) {
	// A null result means the request was aborted after cancellation, so nothing is reported.
	if (!isCancelled() && result != null) {
	    if (result.getResponse().getError().getException() instanceof RequestException) {
		listener.onFailure();
	    } else {
		listener.onResult(result);
	    }
	}
    }

    public static <T> ServiceResult<T> performRequest(Context context, Request<T> request, Cancelable task) {
	ServiceResult<T> result = null;
	try {
	    final T data = request.execute();
	    // The request still runs to the end; cancellation only throws away its data afterwards,
	    // leaving the result null.
	    if (task != null && task.isCancelled()) {
		request.abort();
	    } else {
		result = new ServiceResult<T>(data, request.getResponse());
	    }
	} catch (Exception e) {
	    result = new ServiceResult<T>(null, new Response(context, e));
	    Logger.error(TAG, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
	} catch (OutOfMemoryError e) {
	    result = new ServiceResult<T>(null, new Response(context, e));
	    Logger.error(TAG, e);
	}

	return result;
    }

}
