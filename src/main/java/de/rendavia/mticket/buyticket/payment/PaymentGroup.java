/*
 * A named, parcelable list of payments that forms one section of the payment list; the name
 * defaults to an empty string and the public constructors never set it to null. Parcelling writes
 * the name, then a presence byte (1 when the list exists, 0 when it is null), then the list. The
 * parcel constructor reads these in the same order and restores a null list when the byte is 0.
 */
package de.rendavia.mticket.buyticket.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.payment.Payment;

import java.util.ArrayList;
import java.util.List;

public final class PaymentGroup
  implements Parcelable
{
  /**
   * Android uses this to rebuild groups from a parcel through the protected constructor.
   */
  public static final Parcelable.Creator<PaymentGroup> CREATOR = new PaymentGroupCreator();
  private String name = "";
  private List<Payment> payments = new ArrayList();

  public PaymentGroup()
  {
  }

  public PaymentGroup(String name)
  {
    if (name != null) {
      this.name = name;
    }
  }

  protected PaymentGroup(Parcel parcel)
  {
    this.name = parcel.readString();
    if (parcel.readByte() == 1)
    {
      this.payments = new ArrayList();
      parcel.readList(this.payments, Payment.class.getClassLoader());
      return;
    }
    this.payments = null;
  }

  @Override
  public final int describeContents()
  {
    return 0;
  }

  public final String getName()
  {
    return this.name;
  }

  public final List<Payment> getPayments()
  {
    return this.payments;
  }

  public final void addPayment(Payment payment)
  {
    // Null payments are ignored.
    if (payment != null)
    {
      this.payments.add(payment);
    }
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.name);
    if (this.payments == null)
    {
      parcel.writeByte((byte)0);
      return;
    }
    parcel.writeByte((byte)1);
    parcel.writeList(this.payments);
  }
}
