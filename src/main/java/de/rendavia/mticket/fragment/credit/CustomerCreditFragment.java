/*
 * Each start sends CustomerCreditRequest and replaces the adapter's content with the answer, and
 * each stop cancels that request. A TextView shows when the list is empty, and the screen asks for
 * a logged-in customer.
 */
package de.rendavia.mticket.fragment.credit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.RequestTask;
import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.request.customer.CustomerCreditRequest;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's credits: name and balance, with the description below.
 */
public class CustomerCreditFragment extends TicketBaseFragment {

    public static final String TAG = CustomerCreditFragment.class.getSimpleName();

    private ArrayAdapter<CreditTicket> adapter;
    private TextView empty;
    /**
     * Set in every onStart and never reset to null; onStop cancels whatever task it holds.
     */
    RequestTask<List<CreditTicket>> task;

    public CustomerCreditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_customer_credit, container, false);
        empty = (TextView) view.findViewById(R.id.empty);
        // The resource id 0 is never inflated, because getView inflates its own two-line layout.
        adapter = new ArrayAdapter<CreditTicket>(getActivity(), 0, new ArrayList<CreditTicket>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and only its texts are set again.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                CreditTicket credit = getItem(position);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(
                        getContext().getString(R.string.credit_title, credit.getTitle(), credit.getBalance()));
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(credit.getDescription());
                return convertView;
            }
        };
        ((ListView) view.findViewById(R.id.credit_list)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        task = new RequestTask<List<CreditTicket>>(getActivity(), mActivity, mActivity) {
            @Override
            protected void onSuccess(List<CreditTicket> credits) {
                // Clear followed by addAll replaces the list on each start instead of appending to
                // it.
                adapter.clear();
                adapter.addAll(credits);
                // The empty text is visible only when the server sends no credits.
                empty.setVisibility(credits.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.execute(new CustomerCreditRequest(getActivity()));
    }

    @Override
    public void onStop() {
        // onStart always runs before onStop and sets task, so it is not null here.
        task.cancel();
        super.onStop();
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Marks this screen as needing a logged-in customer.
        return true;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.rentero_option_customer_credit);
    }
}
