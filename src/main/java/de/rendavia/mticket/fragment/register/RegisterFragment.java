/*
 * Plugs the customer registration form into ServerFormFragment through three hooks: the field
 * definitions come from a CustomerFieldsRequest, and the entered values go out in a
 * CustomerSaveRequest. onSaved receives the values together with the server's answer. It then
 * stores the entered email and password as credentials, marks the app authenticated and pops this
 * form off the back stack, returning to the screen that opened it.
 */
package de.rendavia.mticket.fragment.register;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.fragment.customer.ServerFormFragment;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.request.customer.CustomerFieldsRequest;
import de.rendavia.mticket.request.customer.CustomerSaveRequest;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.List;

/**
 * Registers a customer with the registration form; the server logs the new customer in (the login
 * is the email address), and so does the app.
 */
public class RegisterFragment extends ServerFormFragment {

    public static final String TAG = RegisterFragment.class.getSimpleName();

    public RegisterFragment() {
    }

    public RegisterFragment(ContentFragmentHost host) {
    }

    @Override
    protected Request<List<FieldDefinition>> createFieldsRequest() {
        return new CustomerFieldsRequest(getActivity());
    }

    @Override
    protected Request<JsonObject> createSaveRequest(JsonObject values) {
        return new CustomerSaveRequest(getActivity(), values);
    }

    @Override
    protected void onSaved(JsonObject values, JsonObject answer) {
        // The submitted values must hold "email" and "password" members; the answer itself is not
        // read.
        CacheCleaner.setCredentials(getActivity(), values.get("email").getAsString(), values.get("password").getAsString());
        CacheCleaner.setAuthenticated(getActivity(), true);
        getEosFragmentManager().popBackStack();
    }

    @Override
    protected int getTitleId() {
        return R.string.headline_register;
    }
}
