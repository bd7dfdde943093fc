/*
 * Base task for payment requests that ties each request to its fragment. When it finishes, it
 * clears the fragment's pendingTask and hides the progress, but only while it is still the task
 * the fragment tracks. A task replaced by startTask therefore leaves both alone.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.RequestTask;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;

public abstract class PaymentTask<T> extends RequestTask<T> {

    final BasePaymentFragment fragment;

    protected PaymentTask(BasePaymentFragment fragment, Context context, UnauthorizedListener taskHost, HttpErrorListener taskListener) {
        super(context, taskHost, taskListener);
        this.fragment = fragment;
    }

    @Override
    protected void onFinished() {
        super.onFinished();

        if (this == this.fragment.pendingTask) {
            this.fragment.pendingTask = null;
            this.fragment.hideProgress();
        }
    }
}
