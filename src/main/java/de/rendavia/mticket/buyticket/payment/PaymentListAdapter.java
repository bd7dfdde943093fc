/*
 * Shows payment groups as one flat list in which each group header is followed by its payments;
 * headers are disabled and payment rows selectable. A payment row's logo comes either from a
 * bundled resource stream, cached per key including misses, or from LogoProvider by URL. The row
 * is greyed with an error text when the availability checker resolves a non-zero code. When a
 * batch of saved files ends and one of them matched a cached key, the adapter clears its logo
 * cache and redraws. It also redraws when logos are invalidated.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.PaymentAvailabilityChecker;
import de.rendavia.mticket.TicketFileListener;
import de.rendavia.mticket.logo.LogoListener;
import de.rendavia.mticket.logo.LogoProvider;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.util.ViewUtils;
import de.rentero.mobile.android.wienerlinien.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentListAdapter extends ArrayAdapter<Object> implements LogoListener, TicketFileListener {

    private final PaymentAvailabilityChecker availabilityChecker;
    /**
     * The same list object backs the ArrayAdapter, so rebuildItems changes what is shown by
     * refilling it in place rather than passing a new list.
     */
    private final ArrayList<Object> items;
    /**
     * Maps a logo resource key to its decoded drawable; a null value records that the resource
     * could not be opened, so it is not tried again until the cache is cleared.
     */
    private final Map<String, Drawable> drawableCache = new ArrayMap();

    /**
     * Set when a saved file matches a cached logo key; onTicketFilesFinished reads and resets it.
     */
    private boolean logosChanged = false;

    private PaymentListAdapter(Context context, ArrayList<PaymentGroup> payments, ArrayList<Object> itemList) {
        super(context, 0, itemList);

        this.availabilityChecker = new PaymentAvailabilityChecker(context);
        this.items = itemList;

        this.rebuildItems(payments);
    }

    public static PaymentListAdapter create(FragmentActivity activity, ArrayList<PaymentGroup> payments) {
        return new PaymentListAdapter(activity, payments,  new ArrayList<Object>());
    }

    public final PaymentAvailabilityChecker getAvailabilityChecker() {
        return this.availabilityChecker;
    }

    private void rebuildItems(ArrayList<PaymentGroup> groups) {
        // Flattens the groups, each followed by its payments; groups A[p1, p2] and B[p3] give A,
        // p1, p2, B, p3, and a null list leaves the items empty. It does not notify; setGroups
        // does that.
        this.items.clear();

        if (groups != null) {
            int i = 0;
            List itemList;
            for (itemList = this.items; i < groups.size(); i++) {
                PaymentGroup group = groups.get(i);
                itemList.add(group);
                itemList.addAll(group.getPayments());
            }
        }
    }

    public final void setGroups(ArrayList<PaymentGroup> groups) {
        rebuildItems(groups);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a payment row and type 1 a group header, so the list recycles each kind only
        // into positions of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position) instanceof Payment) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = getItem(position);
        if ((obj instanceof Payment)) {
            Payment paymentMethod = (Payment) obj;
            PaymentRowHolder holder;
            // A new payment row looks up its child views once and keeps them in a holder in its
            // tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_paymentlist_row, parent, false);

                holder = new PaymentRowHolder(this);
                holder.logoView = ((PaymentLogoView) convertView.findViewById(R.id.rentero_payment_logo));
                holder.nameView = ((TextView) convertView.findViewById(R.id.rentero_payment_name));
                holder.hintView = ((TextView) convertView.findViewById(R.id.rentero_payment_hint));
                holder.feeHintView = ((TextView) convertView.findViewById(R.id.rentero_payment_fee_hint));
                holder.defaultView = ((TextView) convertView.findViewById(R.id.rentero_payment_isdefault));
                holder.featureDescView = ((TextView) convertView.findViewById(R.id.rentero_payment_feature_desc));
                convertView.setTag(holder);

            } else {
                holder = (PaymentRowHolder) convertView.getTag();
            }

            Drawable drawable = null;
            String logoRes = paymentMethod.getLogoResource();
            // A bundled resource key takes priority; the logo URL is used only when the key is
            // null or has no visible characters.
            if ((logoRes != null) && (TextUtils.isGraphic(logoRes))) {
                // containsKey tells a cached miss (a stored null) apart from a key never tried, so
                // a missing resource is opened only once.
                if (((drawable = this.drawableCache.get(logoRes)) == null) && (!this.drawableCache.containsKey(logoRes))) {
                    InputStream paymentLogo = RenteroLibrary.openResourceStream(getContext(), logoRes);

                    if (paymentLogo != null) {
                        drawable = Drawable.createFromStream(paymentLogo, null);
                        try {
                            paymentLogo.close();
                        } catch (IOException ignored) {
                            // read already
                        }
                    }

                    // Stored even when drawable is null, which records the miss.
                    this.drawableCache.put(logoRes, drawable);
                }
            } else if ((paymentMethod.getLogoUrl() != null) && (TextUtils.isGraphic(paymentMethod.getLogoUrl()))) {
                String logoUrl = paymentMethod.getLogoUrl();
                // URL logos are not kept in drawableCache; LogoProvider is asked on every bind.
                drawable = LogoProvider.getInstance().getLogo(logoUrl);
            }

            if (drawable != null) {
                holder.logoView.setLogo(drawable);
            } else {
                holder.logoView.showUnknownLogo();
            }

            paymentMethod.isDefault();
            // The checked mark is always hidden in this list.
            holder.logoView.hideChecked();
            holder.nameView.setText(paymentMethod.getName());
            if (paymentMethod.hasDetails()) {
                holder.hintView.setText(paymentMethod.getDetails());
                holder.hintView.setVisibility(View.VISIBLE);
            } else {
                holder.hintView.setVisibility(View.GONE);
            }

            // Fee text is shown only when a fee exists and reports itself valid.
            if ((paymentMethod.hasFee()) && (paymentMethod.getFee().isValid())) {
                holder.feeHintView.setText(paymentMethod.getFee().getFeeText());
                holder.feeHintView.setVisibility(View.VISIBLE);
            } else {
                holder.feeHintView.setVisibility(View.GONE);
            }

            if (paymentMethod.isDefault())
                holder.defaultView.setVisibility(View.VISIBLE);
            else {
                holder.defaultView.setVisibility(View.GONE);
            }

            // A resolved code of 0 means no error: the description is hidden and the name keeps
            // the regular colour. Any other code greys the name with the theme's description
            // colour and shows the checker's message.
            int resolveCode = this.availabilityChecker.resolveErrorCode(paymentMethod.getErrorCodes());
            holder.featureDescView.setVisibility(resolveCode == 0 ? View.GONE : View.VISIBLE);
            if (resolveCode == 0) {
                // 0xFF333333
                holder.nameView.setTextColor(-13421773);
            } else {
                holder.nameView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.rentero_text_color_description));
                holder.featureDescView.setText(this.availabilityChecker.getErrorMessage());
            }

        } else {
            // Any item that is not a Payment is treated as a group header.
            PaymentGroup paymentGroup = (PaymentGroup) obj;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.fragment_productlist_category, parent, false);
            }

            TextView nameView = (TextView) convertView.findViewById(R.id.rentero_product_list_category);

            nameView.setText(paymentGroup.getName());
            nameView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because group header rows are disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only payment rows can be clicked; group headers cannot.
        return getItem(position) instanceof Payment;
    }

    @Override
    public final void onTicketFileSaved(Resource fileInfo, File file)
    {
        // Only a file whose key is already cached marks a change, and the cache is left as it is,
        // so several matching saves in one batch cause a single clear and redraw.
        if (this.drawableCache.containsKey(fileInfo.getKey()))
            this.logosChanged = true;
    }

    @Override
    public final void onTicketFilesFinished() {
        if (this.logosChanged) {
            this.logosChanged = false;
            // Clearing also drops recorded misses, so the next bind opens each resource again.
            this.drawableCache.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public final void onInvalidated() {
        // Redrawing makes getView ask LogoProvider again for URL logos.
        notifyDataSetChanged();
    }

    private static final String TAG = PaymentListAdapter.class.getSimpleName();
}
