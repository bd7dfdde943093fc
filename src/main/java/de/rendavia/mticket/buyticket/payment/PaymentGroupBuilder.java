/*
 * Sorts payments into groups named by their stored or possible state. Groups keep the order in
 * which they first appear, and payments keep their input order inside each group. A null input
 * list gives an empty result.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.Payment;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentGroupBuilder
{
  private PaymentGroupBuilder()
  {
  }

  public static ArrayList<PaymentGroup> buildGroups(Context context, boolean includeAll, List<Payment> payments)
  {
    ArrayList<PaymentGroup> groups = new ArrayList<>();
    if (payments != null)
    {
      for (Payment payment : payments)
      {
        // Without includeAll, a payment is kept only if it is available or stored; null entries
        // are always skipped.
        if ((payment != null) && ((includeAll) || (payment.isAvailable()) || (payment.isStored())))
          addToGroup(context, groups, payment);
      }
    }
    return groups;
  }

  private static void addToGroup(Context context, List<PaymentGroup> groups, Payment payment) {
    String groupName;
    if (payment.isStored()) {
      groupName = context.getString(R.string.stored_payments);
    } else {
      groupName = context.getString(R.string.possible_payments);
    }

    // The group name decides membership, and a new group is appended when none matches. Example:
    // stored, possible, stored gives [stored with 2, possible with 1].
    for (PaymentGroup group : groups) {
      if (!group.getName().equals(groupName))
        continue;
      group.addPayment(payment);
      return;
    }
    PaymentGroup group = new PaymentGroup(groupName);
    group.addPayment(payment);
    groups.add(group);
  }

  private static final String TAG = PaymentGroupBuilder.class.getSimpleName();
}
