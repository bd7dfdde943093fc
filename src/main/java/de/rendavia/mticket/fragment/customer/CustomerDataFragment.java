/*
 * Constructed with fields and a customer, it stores both as JSON strings in the arguments;
 * loadFields then shows those fields without a server request, and the save merges the form values
 * over the stored customer record. Without them it loads the fields from the server and saves only
 * the form values.
 */
package de.rendavia.mticket.fragment.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.request.customer.CustomerFieldsRequest;
import de.rendavia.mticket.request.customer.CustomerSaveRequest;
import de.rendavia.mticket.util.GsonProvider;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Edits the customer data. Opened from a purchase with the missing fields and the customer's
 * record, it saves the record with the filled fields and returns RESULT_OK to its target with the
 * EXTRA_EXTRAS of its arguments.
 */
public class CustomerDataFragment extends ServerFormFragment {

    public static final String TAG = CustomerDataFragment.class.getSimpleName();

    private static final String ARG_FIELDS = CustomerDataFragment.class.getName() + ".FIELDS";

    private static final String ARG_CUSTOMER = CustomerDataFragment.class.getName() + ".CUSTOMER";

    public CustomerDataFragment() {
    }

    public CustomerDataFragment(ArrayList<FieldDefinition> fields, CustomerData customerData) {
        // Both are serialised with Gson to strings so they fit in the argument bundle; loadFields
        // and createSaveRequest parse them back.
        initArguments().putString(ARG_FIELDS, GsonProvider.getGson().toJson(fields));
        initArguments().putString(ARG_CUSTOMER, GsonProvider.getGson().toJson(customerData));
    }

    @Override
    protected void loadFields() {
        // Without given fields, the fields are loaded from the server through createFieldsRequest.
        String fields = hasArguments() ? getArguments().getString(ARG_FIELDS) : null;
        if (fields != null) {
            // The TypeToken keeps the element type, so the parsed list holds FieldDefinition
            // objects.
            List<FieldDefinition> definitions = GsonProvider.getGson().fromJson(fields,
                    new TypeToken<List<FieldDefinition>>() { }.getType());
            showFields(definitions);
        } else {
            super.loadFields();
        }
    }

    @Override
    protected Request<List<FieldDefinition>> createFieldsRequest() {
        return new CustomerFieldsRequest(getActivity());
    }

    /**
     * The customer's record with the form's values over it, as the server checks the whole record.
     */
    @Override
    protected Request<JsonObject> createSaveRequest(JsonObject values) {
        JsonObject record = new JsonObject();
        String customer = hasArguments() ? getArguments().getString(ARG_CUSTOMER) : null;
        if (customer != null) {
            // The stored JSON must hold a "customer" object; if it does not, the record stays
            // empty and only the form values are sent.
            JsonElement stored = GsonProvider.getGson().fromJson(customer, JsonObject.class).get("customer");
            if (stored != null && stored.isJsonObject()) {
                record = stored.getAsJsonObject().deepCopy();
            }
        }
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            // add replaces keys with the same name: stored {name:"A", city:"B"} with form values
            // {city:"C"} sends {name:"A", city:"C"}.
            record.add(value.getKey(), value.getValue());
        }
        return new CustomerSaveRequest(getActivity(), record);
    }

    @Override
    protected void onSaved(JsonObject values, JsonObject answer) {
        Toast.makeText(getActivity(), R.string.info_customer_data_saved, Toast.LENGTH_SHORT).show();
        // The screen is popped before the target is told, and nothing is sent when there is no
        // target.
        getEosFragmentManager().popBackStack();
        if (getTargetFragment() != null) {
            Intent data = new Intent();
            // Returns the EXTRA_EXTRAS bundle the screen was opened with, or null, so the caller
            // gets back the context it passed in.
            Bundle extras = hasArguments() ? (Bundle) getArguments().getParcelable(EXTRA_EXTRAS) : null;
            data.putExtra(EXTRA_EXTRAS, extras);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.rentero_option_customer_data;
    }
}
