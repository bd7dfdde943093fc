/*
 * Carries an HttpResponseStatus from a service to its caller through a ResultReceiver's Bundle.
 * toResultData() writes the code, the message and the error dialog as JSON.
 * convertResultDataToHttpResponseStatus() reads them back with the same keys. Subclasses only
 * implement onReceiveResult.
 */
package de.rendavia.mticket.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.rendavia.mticket.model.dialog.ErrorDialog;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.util.GsonProvider;

/**
 * Receives the results of a service; a failure carries the request's status in its result data.
 */
public abstract class BaseResultReceiver extends ResultReceiver {

    /**
     * Bundle keys shared by the writer and the reader below; changing one breaks reading of the
     * result data.
     */
    private static final String STATUS_CODE = "status_code";
    private static final String SERVER_MESSAGE = "server_message";
    private static final String ERROR_DIALOG = "error_dialog";

    public BaseResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected abstract void onReceiveResult(int resultCode, Bundle resultData);

    /**
     * The result data of a failure, which {@link #convertResultDataToHttpResponseStatus} reads
     * back.
     */
    public static Bundle toResultData(HttpResponseStatus status) {
        Bundle data = new Bundle();
        data.putInt(STATUS_CODE, status.getStatusCode());
        data.putString(SERVER_MESSAGE, status.getServerMessage());
        if (status.getErrorDialog() != null) {
            // The dialog goes in as Gson JSON text and only when present, so the reader finds no
            // key and gets null.
            data.putString(ERROR_DIALOG, GsonProvider.getGson().toJson(status.getErrorDialog()));
        }
        return data;
    }

    /**
     * The status of a failure; -1 (unknown error) when the data holds none.
     */
    protected HttpResponseStatus convertResultDataToHttpResponseStatus(Bundle resultData) {
        // No Bundle at all is treated as an unknown failure.
        if (resultData == null) {
            return new HttpResponseStatus(-1);
        }
        // A Bundle without the code key gives -1. A missing dialog string makes Gson return null.
        return new HttpResponseStatus(resultData.getInt(STATUS_CODE, -1), resultData.getString(SERVER_MESSAGE),
                GsonProvider.getGson().fromJson(resultData.getString(ERROR_DIALOG), ErrorDialog.class));
    }
}
