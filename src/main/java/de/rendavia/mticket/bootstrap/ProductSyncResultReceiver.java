/*
 * Receives the results of the manifest sync that RenteroLibrary.syncManifest starts, and turns
 * them into listener calls and shared flags in RenteroLibrary. Code 1 reports success to the
 * product sync listeners and code 20 marks messages as synced. Any code without its own case
 * counts as a failure, whose status is read from the result bundle.
 */
package de.rendavia.mticket.bootstrap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import de.rendavia.mticket.ErrorDialogFactory;
import de.rendavia.mticket.ProductSyncListener;
import de.rendavia.mticket.MessagesListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.BaseResultReceiver;

@SuppressLint({"ParcelCreator"})
final class ProductSyncResultReceiver extends BaseResultReceiver {
    private Context context;
    // When true, failures still reach the listeners but no error dialog is shown.
    private boolean silent;

    private ProductSyncResultReceiver(Handler handler) {
        super(handler);
    }

    // The context is used only to build the error dialog.
    public ProductSyncResultReceiver(Handler handler, Context context, boolean silent) {
        this(handler);
        this.context = context;
        this.silent = silent;
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        switch(resultCode) {
            case 1:
                for (ProductSyncListener listener : RenteroLibrary.productSyncListeners) {
                    listener.onProductSyncFinished();
                }

                // The flag is raised only after every listener has run, so a listener that reads
                // it during onProductSyncFinished still sees the previous value.
                RenteroLibrary.productSynced = true;
                return;
            case 20:
                // Set immediately; the messages listeners are notified 100 ms later through a
                // Handler on this thread.
                RenteroLibrary.messagesSynced = true;
                (new Handler()).postDelayed(new DelayedMessagesRefresh(this), 100L);
                return;
            case 21:
                for(MessagesListener messagesListener : RenteroLibrary.messagesListeners) {
                }
            return;
            default:
                // Every code other than 1, 20 and 21 lands here; for example, code 2 shows a
                // dialog unless silent and passes the converted status code to each
                // onProductSyncFailed.
                HttpResponseStatus status = super.convertResultDataToHttpResponseStatus(resultData);
                if (!this.silent) {
                    ErrorDialogFactory.createErrorBuilder(this.context, status).show();
                }

                for(ProductSyncListener productSyncListener : RenteroLibrary.productSyncListeners) {
                    productSyncListener.onProductSyncFailed(status.getStatusCode());
                }

        }
    }
}
