/*
 * Caches the three text views of a credit row so CreditAdapter can rebind a recycled row without
 * looking them up again; the holder is stored as the row view's tag.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;
import android.widget.TextView;

import de.rentero.mobile.android.wienerlinien.R;

final class CreditRowHolder
{
    final CreditAdapter owner;
    TextView leftText;
    TextView rightText;
    TextView descriptionText;

    public CreditRowHolder(CreditAdapter owner, View rootView)
    {
        this.owner = owner;
        this.leftText = (TextView) rootView.findViewById(R.id.tv_left);
        this.rightText = (TextView) rootView.findViewById(R.id.tv_right);
        this.descriptionText = (TextView) rootView.findViewById(R.id.tv_description);
    }
}
