/*
 * Wraps the service layer's RequestTask so that one handler object can run requests one after
 * another and receive typed callbacks. execute starts a service task with this object as its
 * ResultListener. When that task calls onResult or onFailure, the running task is cleared,
 * onFinished runs, and then onSuccess, onFailure(result) or onCancelled is called. handleError
 * sends non-200 statuses to the unauthorized listener or the HTTP error listener. cancel stops the
 * service task and marks the handler so that nothing reaches subclasses afterwards.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.request.Response;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rendavia.ticketkauf.service.ResultListener;
import de.rendavia.ticketkauf.service.ServiceResult;

/**
 * Runs at most one ServiceRequest at a time. Once cancelled, the handler cannot execute again, and
 * late results are dropped without callbacks.
 */
public abstract class RequestTask<T>
        implements Cancelable, ResultListener<T> {
    private static final String TAG = RequestTask.class.getSimpleName();

    /**
     * Non-null from execute until a result, failure or cancel arrives; execute refuses while it is
     * set, so one handler never has two requests in flight.
     */
    private de.rendavia.ticketkauf.service.RequestTask<T> runningTask;

    private final Context context;
    private final HttpErrorListener errorListener;
    private final UnauthorizedListener authListener;

    private boolean cancelled = false;

    public RequestTask(Context context, UnauthorizedListener authListener, HttpErrorListener errorListener) {
        this.context = context;
        this.errorListener = errorListener;
        this.authListener = authListener;
    }

    /**
     * Throws if a request is still tracked or the handler was cancelled. Each call starts a new
     * RequestTask.
     */
    public final RequestTask<T> execute(Request<T> request) {
        if (runningTask != null) {
            throw new IllegalStateException("A request is already running");
        }
        if (cancelled) {
            throw new IllegalStateException("Task is cancelled");
        }

        de.rendavia.ticketkauf.service.RequestTask<T> task = new de.rendavia.ticketkauf.service.RequestTask<T>(context, this);
        task.execute(request);
        // The task is tracked only once it has started, and execute returns this so calls can be
        // chained.
        runningTask = task;

        return this;
    }

    public final void cancel() {
        // cancelled is set first, so any result delivered afterwards is ignored. onFinished fires
        // only if a task was tracked, so a second cancel does not repeat it.
        cancelled = true;
        if (runningTask != null) {
            // cancel(true) allows the running worker thread to be interrupted.
            runningTask.cancel(true);
            runningTask = null;

            onFinished();
        }
    }

    public final boolean isRunning() {
        return (runningTask != null) && (runningTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public final void onResult(ServiceResult<T> result) {
        // After cancel nothing is delivered. Otherwise onFinished always runs before onSuccess or
        // onFailure.
        if (!cancelled) {
            // Cleared first so that onFinished, onSuccess or onFailure may call execute again for
            // a follow-up request.
            runningTask = null;
            onFinished();

            Response response = result.getResponse();

            boolean success = true;
            // Any status other than 200, including other 2xx codes, is treated as an error:
            // handleError runs, then onFailure.
            if (response.getStatus().getStatusCode() != 200) {
                handleError(response);

                success = false;
            }
            if (success) {
                if (result.getData() != null) {
                    onSuccess(result.getData());
                } else {
                    // A 200 response without data still counts as failure. errorListener then
                    // receives a status of -1.
                    onFailure(result);
                    if (errorListener != null) {
                        errorListener.onHttpError(new HttpResponseStatus(-1));
                    }
                }
            } else {
                onFailure(result);
            }
        }
    }

    @Override
    public final void onFailure() {
        // The service layer's no-argument failure carries no result, so subclasses receive it as
        // onCancelled, not as onFailure(result).
        if (!cancelled) {
            runningTask = null;
            onFinished();

            onCancelled();
        }
    }

    protected void handleError(Response response) {
        // A 401 goes only to authListener and every other status only to errorListener. Either
        // listener may be null.
        if (response.getStatus().getStatusCode() == 401) {
            if (authListener != null) {
                authListener.onUnauthorized();
            }
        } else {
            if (errorListener != null) {
                errorListener.onHttpError(response.getStatus());
            }
        }
    }

    /**
     * Called only with non-null data from a 200 response.
     */
    protected abstract void onSuccess(T entity);

    protected void onCancelled() {
    }

    /**
     * Receives the whole result for non-200 responses and for 200 responses without data.
     */
    protected void onFailure(ServiceResult<T> result) {
    }

    /**
     * Runs once per request, on its result, its failure or its cancellation, and always before the
     * outcome callbacks.
     */
    protected void onFinished() {
    }
}
