/*
 * Loads a list of TConnect permissions and lets the user revoke them. While no form exists,
 * onResume starts a TConnectLoadTask; that task fills blocksContainer with fields, switches
 * between the empty view and the list, and stores the resulting form back on this fragment. A
 * tconnect_revoke field action reads the current form values into JSON and sends them with a
 * TConnectRevokeTask, which rebuilds the same views from its response. Both tasks write this
 * fragment's package-visible view and task fields directly, so onCreateView must set the views
 * before any task runs.
 */
package de.rendavia.mticket.fragment.tconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.model.tconnect.TConnectPermissionsResponse;
import de.rendavia.mticket.model.tconnect.TConnectRevokeResponse;
import de.rendavia.mticket.request.tconnect.TConnectPermissionsRequest;
import de.rendavia.mticket.request.tconnect.TConnectRevokeRequest;
import de.rendavia.mticket.view.FormLayout;
import de.rendavia.mticket.view.dialog.BaseField;
import de.rentero.mobile.android.wienerlinien.R;

public class TConnectListFragment extends TicketBaseFragment
{
    private static final String TAG = TConnectListFragment.class.getSimpleName();

    /**
     * Package-visible so the load and revoke tasks can switch these views, refill them and replace
     * the form.
     */
    ViewGroup blocksContainer;
    View emptyView;
    View loadingSpinner;
    FormLayout form;

    /**
     * Held so a newer request or onPause can cancel the one in flight; each task sets its own
     * field back to null in onFinished.
     */
    RequestTask<TConnectPermissionsResponse> permissionsTask;
    RequestTask<TConnectRevokeResponse> revokeTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.rentero_fragment_tconnectlist, null, false);

        blocksContainer = (ViewGroup) v.findViewById(R.id.blocks);
        emptyView = v.findViewById(R.id.empty);
        loadingSpinner = v.findViewById(R.id.spinner_loading);

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // set up action bar
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.rentero_headline_tconnect_permissions);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // load the list of permissions if it is not there yet
        if (form == null) {
            // execute load request
            TConnectPermissionsRequest req = new TConnectPermissionsRequest(getContext());
            if (permissionsTask != null) {
                permissionsTask.cancel();
            }
            // Shown before the request starts; only the load task's onFinished hides it again.
            loadingSpinner.setVisibility(View.VISIBLE);
            // mActivity is passed as both the unauthorized listener and the HTTP error listener,
            // so it must implement both interfaces.
            permissionsTask = new TConnectLoadTask(this, getContext(), mActivity, mActivity).execute(req);
        }
    }

    @Override
    public void onPause()
    {
        // cancel tasks
        if (permissionsTask != null) {
            permissionsTask.cancel();
        }
        if (revokeTask != null) {
            revokeTask.cancel();
        }

        super.onPause();
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return true;
    }

    @Override
    public void performFieldAction(String action, BaseField field)
    {
        if ("tconnect_revoke".equals(action)) {
            // collect the form values
            if (form != null) {
                // Values go into a fresh JsonObject that is handed to the revoke request; without
                // a loaded form the action does nothing.
                JsonObject values = new JsonObject();
                form.collectValues(values, false, false);

                // send revoke request
                if (revokeTask != null) {
                    // Only one revoke runs at a time; a second revoke action cancels the earlier
                    // one before sending.
                    revokeTask.cancel();
                }
                TConnectRevokeRequest req = new TConnectRevokeRequest(getContext(), values);
                revokeTask = new TConnectRevokeTask(this, getContext(), mActivity, mActivity).execute(req);
            }
        }
        else {
            // Every other action is handled by the base fragment.
            super.performFieldAction(action, field);
        }
    }
}
