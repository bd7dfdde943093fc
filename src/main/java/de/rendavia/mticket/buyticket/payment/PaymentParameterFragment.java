/*
 * Builds a form from the payment's additional fields and, on save, returns the completed buy body
 * to the screen that opened this one. The payment and the buy body are passed as arguments. The
 * caller must also put an EXTRA_EXTRAS Bundle into the arguments, because onClick adds the body to
 * that Bundle and hands it back. The result goes straight to the target fragment's
 * onActivityResult with the target request code, after the back stack is popped.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.view.FieldFormLayout;
import de.rendavia.mticket.view.FormBuilder;
import de.rendavia.mticket.view.FormLayout;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the parameters a payment requires (its additional fields). Confirmed, they become the buy
 * body's payment parameters, and the body goes back to the target fragment (RESULT_OK) in the
 * EXTRA_EXTRAS Bundle of the arguments.
 */
public class PaymentParameterFragment extends PurchaseBaseFragment implements View.OnClickListener {

    public static final String TAG = PaymentParameterFragment.class.getSimpleName();

    private static final String ARG_PAYMENT = PaymentParameterFragment.class.getName() + ".PAYMENT";

    private FormLayout form;

    public PaymentParameterFragment() {
    }

    public PaymentParameterFragment(ContentFragmentHost host, Payment payment, boolean forPurchase, BuyRequestBody buyRequestBody) {
        super(host);
        initArguments().putParcelable(ARG_PAYMENT, payment);
        initArguments().putParcelable(EXTRA_BUY_BODY, buyRequestBody);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_server_form, container, false);
        // The form is built locally from the payment, so the progress view is hidden at once.
        view.findViewById(R.id.form_progress).setVisibility(View.GONE);
        view.findViewById(R.id.form_save).setOnClickListener(this);
        Payment payment = getArguments().getParcelable(ARG_PAYMENT);
        FormBuilder builder = new FormBuilder(this, (ViewGroup) view.findViewById(R.id.form_fields), false);
        builder.inflate(payment.getAdditionalFields());
        form = new FieldFormLayout(getActivity(), builder.getFields());
        return view;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_payment_list);
    }

    @Override
    public void onClick(View v) {
        // With errors the screen stays open and nothing is returned.
        if (form.hasErrors(true)) {
            return;
        }
        JsonObject values = new JsonObject();
        form.collectValues(values, false, false);
        HashMap<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            // Primitive values become their plain text, arrays and objects their JSON text:
            // {"name":"A","ids":[1,2]} gives name → A and ids → [1,2].
            parameters.put(value.getKey(), value.getValue().isJsonPrimitive()
                    ? value.getValue().getAsString() : value.getValue().toString());
        }
        // The body read from the arguments gets the parameters before it is put into the extras.
        BuyRequestBody buyRequestBody = getArguments().getParcelable(EXTRA_BUY_BODY);
        buyRequestBody.setPaymentParameters(parameters);
        Bundle extras = getArguments().getParcelable(EXTRA_EXTRAS);
        extras.putParcelable(EXTRA_BUY_BODY, buyRequestBody);

        // The back stack is popped first; then the target is called directly rather than through
        // the activity result mechanism, with RESULT_OK and the extras under EXTRA_EXTRAS.
        getEosFragmentManager().popBackStack();
        Intent data = new Intent();
        data.putExtra(EXTRA_EXTRAS, extras);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
