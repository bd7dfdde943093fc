/*
 * Renders credit rows, each showing a title, a balance and a description line. The adapter reads
 * two lists at the same position: the credit items and a matching product. That product decides
 * whether the row shows the credit's own description or an info-icon hint that it cannot be
 * bought. Both lists come from the caller and must stay the same length and order.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.util.StringUtil;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.List;

public final class CreditAdapter extends ArrayAdapter<CreditTicket>
{
    /**
     * Parallel to the items: entry i belongs to item i, and a null entry is treated as not
     * purchasable.
     */
    private final List<BaseProduct> creditStates;
    private final int rowLayout;

    public CreditAdapter(Context context, List<CreditTicket> objects, List<BaseProduct> creditStates)
    {
        super(context, 0, objects);
        this.creditStates = creditStates;
        this.rowLayout = R.layout.rentero_row_credit;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled view is reused only if its tag is a CreditRowHolder; anything else, null
        // included, gets a freshly inflated row.
        Object tag = convertView == null ? null : convertView.getTag();
        CreditRowHolder row;
        if (!(tag instanceof CreditRowHolder)) {
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
            row = new CreditRowHolder(this, convertView);
            convertView.setTag(row);
        }
        else {
            row = (CreditRowHolder) tag;
        }

        // bind content
        CreditTicket item = getItem(position);
        // Indexes the parallel list with the item position; a shorter list throws here.
        BaseProduct creditState = creditStates.get(position);

        // set texts
        row.leftText.setText(item.getTitle());
        row.rightText.setText(item.getBalance());

        // build description
        // for products that cannot be purchased show a hint instead
        CharSequence creditStateString = item.getDescription();

        // A missing product, or one that is not purchasable, replaces the description with a hint;
        // timetable-restricted products get their own hint text.
        if (creditState == null || !creditState.isPurchasable())
        {
            CharSequence noCreditString = creditState != null && creditState.isTimetableRestricted() ?
                    getContext().getText(R.string.rentero_credit_notpurchasable_timetable_hint) :
                    getContext().getText(R.string.rentero_credit_notpurchasable_hint);
            // The three characters (i) are a placeholder drawn over by the image span below: for
            // "(i) " plus the hint, the span from 0 to 3 covers indices 0, 1 and 2, so the space
            // before the text stays.
            String s = "(i) " + noCreditString;
            Spannable noPurchaseDescription = new SpannableString(s);

            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.rentero_ic_badge_info);
            final int size = getContext().getResources().getDimensionPixelSize(R.dimen.rentero_text_badge_size);
            // An ImageSpan draws its drawable at the drawable's bounds, so the icon is sized to a
            // square of the badge dimension.
            icon.setBounds(0, 0, size, size);

            ImageSpan img = new ImageSpan(icon);
            noPurchaseDescription.setSpan(img, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            creditStateString = noPurchaseDescription;
        }

        // An empty description hides the line, and the text is also cleared so a recycled row
        // keeps nothing stale.
        if (StringUtil.isNotEmpty(creditStateString)) {
            row.descriptionText.setText(creditStateString);
            row.descriptionText.setVisibility(View.VISIBLE);
        }
        else {
            row.descriptionText.setText("");
            row.descriptionText.setVisibility(View.GONE);
        }

        return convertView;
    }
}
