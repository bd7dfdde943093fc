/*
 * Parcelable creator for PaymentGroup: it rebuilds a group through the parcel constructor and
 * allocates arrays of the requested size.
 */
package de.rendavia.mticket.buyticket.payment;

import android.os.Parcel;
import android.os.Parcelable;

final class PaymentGroupCreator
  implements Parcelable.Creator<PaymentGroup>
{
  @Override
  public final PaymentGroup createFromParcel(Parcel parcel)
  {
    return new PaymentGroup(parcel);
  }

  @Override
  public final PaymentGroup[] newArray(int size)
  {
    return new PaymentGroup[size];
  }
}
