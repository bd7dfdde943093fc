/*
 * Uses the login credential requests for its fields and its save; after the server accepts a
 * change, onSaved updates the login stored in CacheCleaner, shows the server's message and pops
 * the screen.
 */
package de.rendavia.mticket.fragment.credentials;

import android.widget.Toast;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.fragment.customer.ServerFormFragment;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.request.Request;
import de.rendavia.mticket.request.customer.LoginCredentialsFieldsRequest;
import de.rendavia.mticket.request.customer.LoginCredentialsSaveRequest;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.List;

/**
 * Changes the login (user name and password); the stored login follows the change.
 */
public class CredentialsChangeFragment extends ServerFormFragment {

    public static final String TAG = CredentialsChangeFragment.class.getSimpleName();

    public CredentialsChangeFragment() {
    }

    @Override
    protected Request<List<FieldDefinition>> createFieldsRequest() {
        return new LoginCredentialsFieldsRequest(getActivity());
    }

    @Override
    protected Request<JsonObject> createSaveRequest(JsonObject values) {
        return new LoginCredentialsSaveRequest(getActivity(), values);
    }

    @Override
    protected void onSaved(JsonObject values, JsonObject answer) {
        // The sent values must contain "login"; without it get returns null and the call throws.
        String login = values.get("login").getAsString();
        // Full credentials are stored again only if they were stored before, with new_password
        // taking precedence over password: values with login "a", password "x" and new_password
        // "y" store "a" and "y".
        if (CacheCleaner.hasStoredCredentials(getActivity())) {
            String password = values.has("new_password") ? values.get("new_password").getAsString()
                    : values.get("password").getAsString();
            CacheCleaner.setCredentials(getActivity(), login, password);
        } else {
            // Without stored credentials, only the user name is kept, which the login screen later
            // prefills.
            CacheCleaner.setUsername(getActivity(), login);
        }
        // The server's answer must carry a "message" string, which is shown as the toast.
        Toast.makeText(getActivity(), answer.get("message").getAsString(), Toast.LENGTH_LONG).show();
        getEosFragmentManager().popBackStack();
    }

    @Override
    protected int getTitleId() {
        return R.string.rentero_option_credentials;
    }
}
