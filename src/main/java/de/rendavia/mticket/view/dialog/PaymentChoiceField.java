/*
 * Holds the chosen payment as a JSON string: setDisplayText turns it into a Payment and shows only
 * its name, and collectValues sends it as a nested JSON object rather than a string. The selection
 * itself happens in the payment methods screen opened from the summary.
 */
package de.rendavia.mticket.view.dialog;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.payment.PaymentMethodFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.holder.FieldHolder;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * The payment of the summary: its value is the chosen payment's JSON, written as an object and
 * shown by the payment's name. A tap opens the payment methods, whose choice comes back to the
 * summary (setPayment).
 */
public final class PaymentChoiceField extends BaseField {

    public PaymentChoiceField(FormField formField) {
        super(formField);
    }

    @Override
    protected FieldHolder createView(LayoutInflater inflater, FieldDefinition definition) {
        DefaultViewHolder holder = new DefaultViewHolder((ViewGroup) inflater.inflate(
                R.layout.rentero_layoutfield_default, getFieldLayout(), false));
        holder.setLabel(definition.getLabel());
        return holder;
    }

    @Override
    public void setDisplayText(CharSequence text) {
        super.setDisplayText(text != null
                ? GsonProvider.getGson().fromJson(text.toString(), Payment.class).getName() : null);
    }

    @Override
    public void collectValues(JsonObject json, boolean includeEmpty, boolean includeHidden) {
        if (getValue() != null) {
            // The string is parsed again so the request holds an object, e.g. a value {"id":1} is
            // written as that object, not as the text "{\"id\":1}".
            putValue(json, new JsonParser().parse(getValue()));
        }
    }

    @Override
    protected void onFieldClick(FieldHolder holder) {
        // Requires the context to be a RenteroActivity with a summary fragment open; the base
        // click is replaced, so onBound does not run.
        SummaryFragment summary = ((RenteroActivity) getContext()).getFragmentController().findSummaryFragment();
        summary.startFragment(new PaymentMethodFragment(summary.getConFragment(), false), PaymentMethodFragment.TAG);
    }
}
