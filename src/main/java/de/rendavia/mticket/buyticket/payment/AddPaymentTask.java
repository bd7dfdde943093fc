/*
 * Runs an add-payment request and, on success, passes the result together with the body that was
 * sent to the fragment's handleAddResult.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.AddPaymentResult;
import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;

final class AddPaymentTask extends PaymentTask<AddPaymentResult> {
    final BasePaymentFragment paymentFragment;
    /**
     * Kept so handleAddResult can carry the same body into a launched payment action, which lets
     * it be submitted again afterwards.
     */
    final PaymentAddBody paymentBody;

    AddPaymentTask(BasePaymentFragment fragment, Context context, UnauthorizedListener taskHost, HttpErrorListener taskListener, PaymentAddBody body) {
        super(fragment, context, taskHost, taskListener);
        paymentFragment = fragment;
        paymentBody = body;
    }

    @Override
    protected final void onSuccess(AddPaymentResult result) {
        paymentFragment.handleAddResult(paymentBody, result);
    }
}
