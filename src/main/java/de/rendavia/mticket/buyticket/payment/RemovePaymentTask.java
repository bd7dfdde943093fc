/*
 * Runs a payment-removal request and passes the result to showRemovedMessage, which confirms only
 * when the result carries a payment; PaymentTask handles progress and pendingTask clean-up.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.RemovePaymentResult;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;

final class RemovePaymentTask extends PaymentTask<RemovePaymentResult>
{
  final BasePaymentFragment paymentFragment;

  RemovePaymentTask(BasePaymentFragment fragment, Context context, UnauthorizedListener taskHost, HttpErrorListener taskListener)
  {
    super(fragment, context, taskHost, taskListener);
    this.paymentFragment = fragment;
  }

  @Override
  protected final void onSuccess(RemovePaymentResult result)
  {
    this.paymentFragment.showRemovedMessage(result);
  }
}
