package de.rendavia.mticket.buyticket.payment;

import android.widget.TextView;

/**
 * View references of one payment row, kept as the row's tag so a reused row skips the findViewById
 * calls.
 */
final class PaymentRowHolder
{
  TextView defaultView;
  TextView featureDescView;
  TextView feeHintView;
  TextView hintView;
  final PaymentListAdapter adapter;
  TextView nameView;
  PaymentLogoView logoView;

  private PaymentRowHolder(PaymentListAdapter adapter)
  {
    this.adapter = adapter;
  }

  // The byte parameter is unused; it only makes this constructor reachable from the adapter
  PaymentRowHolder(PaymentListAdapter adapter, byte unused)
  {
    this(adapter);
  }

}
