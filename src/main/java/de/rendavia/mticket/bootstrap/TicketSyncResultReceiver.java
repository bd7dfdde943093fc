/*
 * Fans each ticket-sync result out to listeners. onReceiveResult merges the registered sync
 * listeners with the listener given to the constructor and turns failure codes into an
 * HttpResponseStatus. It then calls the callback that matches the result code on every listener. A
 * failure also shows one error dialog unless the receiver is silent. A finished sync marks the
 * ticket list as synced in RenteroLibrary before any listener runs.
 */
package de.rendavia.mticket.bootstrap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import de.rendavia.mticket.ErrorDialogFactory;
import de.rendavia.mticket.TicketMetaListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.mticket.task.ticket.TicketSyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives ticket-sync results (codes of TicketSyncTask) and passes them to the given listener
 * and to every sync result listener. Failures show the error dialog unless silent.
 */
@SuppressLint({"ParcelCreator"})
final class TicketSyncResultReceiver extends BaseResultReceiver {
    private Context context;
    private boolean silent;
    private TicketMetaListener listener;

    public TicketSyncResultReceiver(Handler handler, Context context, boolean silent, boolean hasReceipt,
                                    TicketMetaListener listener) {
        super(handler);
        this.context = context;
        this.silent = silent;
        this.listener = listener;
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        // Works on a copy, so adding the constructor's listener leaves
        // RenteroLibrary.syncResultListeners unchanged, and a listener that unregisters during a
        // callback does not disturb the loop.
        List<TicketMetaListener> listeners = new ArrayList<>(RenteroLibrary.syncResultListeners);
        // The contains check keeps a listener that is also registered from being called twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Stays null for every code except the two failure codes; only their callbacks receive it.
        HttpResponseStatus status = null;
        if (resultCode == TicketSyncTask.RESULT_META_FAILED || resultCode == TicketSyncTask.RESULT_SYNC_FAILED) {
            status = super.convertResultDataToHttpResponseStatus(resultData);
            if (!this.silent) {
                // One dialog per result, shown before the loop rather than once per listener.
                ErrorDialogFactory.createErrorBuilder(this.context, status).show();
            }
        } else if (resultCode == TicketSyncTask.RESULT_SYNC_FINISHED) {
            RenteroLibrary.ticketListSynced = true;
        }

        for (TicketMetaListener metaListener : listeners) {
            switch (resultCode) {
                case TicketSyncTask.RESULT_META_STARTED:
                    metaListener.onTicketMetaDownloadStarted(resultData.getInt(TicketSyncTask.EXTRA_SIZE));
                    break;
                case TicketSyncTask.RESULT_META_FINISHED:
                    metaListener.onTicketMetaDownloadFinished(resultData.getStringArrayList(TicketSyncTask.EXTRA_TICKET_IDS));
                    break;
                case TicketSyncTask.RESULT_META_FAILED:
                    metaListener.onTicketMetaDownloadFailed(status, resultData.getStringArrayList(TicketSyncTask.EXTRA_TICKET_IDS));
                    break;
                case TicketSyncTask.RESULT_META_STOPPED:
                    metaListener.onTicketMetaDownloadStopped();
                    break;
                case TicketSyncTask.RESULT_SYNC_FINISHED:
                    metaListener.onTicketSyncFinished(resultData.getBoolean(TicketSyncTask.EXTRA_SUCCESS));
                    break;
                case TicketSyncTask.RESULT_SYNC_FAILED:
                    metaListener.onTicketSyncFailed(status);
                    break;
                // Unknown codes reach no listener.
                default:
            }
        }
    }
}
