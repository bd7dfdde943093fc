/*
 * Lists the payment methods grouped by PaymentGroupBuilder and reacts to taps. onStart registers
 * the adapter for logo and resource updates and loads the list; onStop unregisters the adapter and
 * cancels a running load. After an add, remove or set-default has been handled by the base class,
 * the list is reloaded through loadPayments. Whether the screen manages methods or picks one for a
 * purchase is a boolean argument, so the mode survives recreation.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.rendavia.mticket.InfoDialogFactory;
import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.logo.LogoProvider;
import de.rendavia.mticket.model.payment.AddPaymentResult;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.mticket.model.payment.RemovePaymentResult;
import de.rendavia.mticket.model.payment.SetDefaultPaymentResult;
import de.rendavia.mticket.request.payment.PaymentListRequest;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's payment methods in the sections "stored" and "possible". A possible one is
 * added on tap. During a purchase a stored one is chosen for the cart and the purchase goes on to
 * the summary; in manage mode a stored one can be made the default or removed. A row that the app
 * can't use says why instead, except a stored one in manage mode.
 */
public class PaymentMethodFragment extends BasePaymentFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = PaymentMethodFragment.class.getSimpleName();

    private static final String ARG_MANAGE = PaymentMethodFragment.class.getName() + ".MANAGE";

    PaymentListAdapter adapter;
    RequestTask<List<Payment>> listTask;

    public PaymentMethodFragment() {
    }

    /**
     * The mode goes into the arguments rather than a field, so a fragment the system recreates
     * with the empty constructor still knows its mode.
     */
    public PaymentMethodFragment(ContentFragmentHost host, boolean manageMode) {
        super(host);
        initArguments().putBoolean(ARG_MANAGE, manageMode);
    }

    private boolean isManageMode() {
        return getArguments().getBoolean(ARG_MANAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ListView list = (ListView) inflater.inflate(R.layout.fragment_payment_list, container, false);
        // Starts empty; the groups arrive from loadPayments.
        adapter = PaymentListAdapter.create(getActivity(), new ArrayList<PaymentGroup>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so the adapter receives logo and resource updates
        // only while the screen is started.
        LogoProvider.getInstance().addListener(adapter);
        RenteroLibrary.addResourceListener(adapter);
        loadPayments();
    }

    @Override
    public void onStop() {
        LogoProvider.getInstance().removeListener(adapter);
        RenteroLibrary.removeResourceListener(adapter);
        if (listTask != null) {
            listTask.cancel();
        }
        super.onStop();
    }

    @Override
    protected void setupNavigation() {
        // Resets even as a child page: the base class resets only for top-level screens, so this
        // screen always replaces the navigation before setting its title.
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_payment_list);
    }

    final void loadPayments() {
        if (listTask != null) {
            listTask.cancel();
        }
        // The task is kept in listTask, so a later load or onStop can cancel it.
        listTask = new RequestTask<List<Payment>>(getActivity(), mActivity, mActivity) {
            @Override
            protected void onSuccess(List<Payment> payments) {
                // The groups are rebuilt from the full response each time, so a removed method
                // disappears from the list.
                adapter.setGroups(PaymentGroupBuilder.buildGroups(getActivity(), isManageMode(), payments));
            }
        }.execute(new PaymentListRequest(getActivity()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Payment payment = (Payment) adapter.getItem(position);
        // Decision order: an unusable row shows why, except a stored method in manage mode, which
        // always gets its actions. Next, a possible method is added; a stored method in manage
        // mode gets a menu; a stored method during a purchase is chosen. Example: a stored method
        // with a nonzero error code shows the message during a purchase but opens the
        // set-default/remove menu in manage mode.
        if (!(payment.isStored() && isManageMode()) && adapter.getAvailabilityChecker().resolveErrorCode(payment.getErrorCodes()) != 0) {
            InfoDialogFactory.createInfoBuilder(mActivity).setMessage(adapter.getAvailabilityChecker().getErrorMessage()).show();
        } else if (!payment.isStored()) {
            addPayment(new PaymentAddBody(payment.getId()));
        } else if (isManageMode()) {
            String[] actions = {getString(R.string.menu_set_default), getString(R.string.menu_remove)};
            new AlertDialog.Builder(getActivity())
                    .setTitle(payment.getName())
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is the first entry of actions, set default; any other index
                            // is remove.
                            if (which == 0) {
                                setDefaultPayment(payment);
                            } else {
                                removePayment(payment);
                            }
                        }
                    })
                    .show();
        } else {
            // The method is set for the cart first, then the summary screen opens.
            setPayment(payment);
            showSummaryFragment();
        }
    }

    @Override
    protected boolean handleAddResult(PaymentAddBody body, AddPaymentResult result) {
        // Reloads only when the base class reports success, so a failed add leaves the list as it
        // is.
        boolean added = super.handleAddResult(body, result);
        if (added) {
            loadPayments();
        }
        return added;
    }

    @Override
    protected void showRemovedMessage(RemovePaymentResult result) {
        super.showRemovedMessage(result);
        // Reloads after the message, so the list reflects the removal.
        loadPayments();
    }

    @Override
    protected void showDefaultMessage(SetDefaultPaymentResult result) {
        super.showDefaultMessage(result);
        loadPayments();
    }
}
