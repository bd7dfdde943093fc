/*
 * Runs a set-default-payment request and passes the result to showDefaultMessage, which confirms
 * only when the result carries a payment; PaymentTask handles progress and pendingTask clean-up.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.SetDefaultPaymentResult;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;

final class SetDefaultPaymentTask extends PaymentTask<SetDefaultPaymentResult>
{
  final BasePaymentFragment paymentFragment;

  SetDefaultPaymentTask(BasePaymentFragment fragment, Context context, UnauthorizedListener taskHost, HttpErrorListener taskListener)
  {
    super(fragment, context, taskHost, taskListener);
    this.paymentFragment = fragment;
  }

  @Override
  protected final void onSuccess(SetDefaultPaymentResult result)
  {
    this.paymentFragment.showDefaultMessage(result);
  }
}
