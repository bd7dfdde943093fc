/*
 * View references of one payment row, kept in the row's tag so recycled rows skip view lookups.
 */
package de.rendavia.mticket.buyticket.payment;

import android.widget.TextView;

final class PaymentRowHolder
{
  TextView defaultView;
  TextView featureDescView;
  TextView feeHintView;
  TextView hintView;
  final PaymentListAdapter adapter;
  TextView nameView;
  PaymentLogoView logoView;

  PaymentRowHolder(PaymentListAdapter adapter)
  {
    this.adapter = adapter;
  }

}
