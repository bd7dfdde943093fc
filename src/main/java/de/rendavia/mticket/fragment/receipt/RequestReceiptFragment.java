/*
 * Sends one receipt request for the basket GUID in the fragment arguments and shows the server's
 * reply in a single TextView. onCreateView inflates the layout and keeps the TextView. onStart
 * starts the request only when no task is held, showing a progress text until onSuccess or
 * onFailure replaces it. onDestroyView cancels the task and clears the field, so the next onStart
 * after a view rebuild sends a fresh request.
 */
package de.rendavia.mticket.fragment.receipt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.request.receipt.ReceiptRequest;
import de.rendavia.ticketkauf.service.ServiceResult;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * Asks the server to send the receipt of a purchase (the basket GUID of the arguments) and shows
 * its answer, or that the request failed.
 */
public class RequestReceiptFragment extends TicketBaseFragment {

    /**
     * Callers must put the basket GUID string under this key in the arguments before the fragment
     * starts, because onStart reads it there to build the request.
     */
    public static final String ARG_BASKET_GUID = RequestReceiptFragment.class.getName() + ".BASKET_GUID";

    private TextView message;
    RequestTask<JsonObject> task;

    public RequestReceiptFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_receipt, container, false);
        message = (TextView) view.findViewById(R.id.receipt_message);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check stops a second request when the fragment restarts with its view still in
        // place.
        if (task == null) {
            message.setText(R.string.progress_receipt);
            task = new RequestTask<JsonObject>(getActivity(), mActivity, mActivity) {
                @Override
                protected void onSuccess(JsonObject answer) {
                    // The reply's "message" member is shown as it is.
                    message.setText(answer.get("message").getAsString());
                }

                @Override
                protected void onFailure(ServiceResult<JsonObject> result) {
                    message.setText(R.string.error_receipt);
                }
            }.execute(new ReceiptRequest(getActivity(), getArguments().getString(ARG_BASKET_GUID)));
        }
    }

    @Override
    public void onDestroyView() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_receipt);
    }
}
