/*
 * Shows the user's credits as one tab of the ticket list. loadCredits reads all credits for the
 * active backend from the local database and looks up each credit's product. It fills two lists
 * that CreditAdapter reads at the same position. Tapping a row opens the product for purchase or
 * explains why it cannot be bought. Session changes and reloadTickets mark the data stale through
 * needsReload: the load runs at once if the fragment is resumed, otherwise at the next onResume.
 * Sync callbacks refresh only the footer.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.TicketMetaListener;
import de.rendavia.mticket.UserSessionListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.persistence.credit.CreditDao;
import de.rendavia.mticket.storage.product.ProductStore;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;

public class CreditListFragment extends TicketListFragment implements AdapterView.OnItemClickListener, UserSessionListener, TicketMetaListener {

    private static final String TAG = CreditListFragment.class.getSimpleName();
    /**
     * True until a load completes; it starts true so the first onResume loads.
     */
    private boolean needsReload;
    private CreditAdapter adapter;
    /**
     * The same list instances are handed to each adapter, so they are cleared and refilled in
     * place and never replaced; creditStates holds the product of the ticket at the same index.
     */
    private ArrayList<CreditTicket> tickets = new ArrayList<>();
    private ArrayList<BaseProduct> creditStates = new ArrayList<>();

    /**
     * Default instance
     */
    public CreditListFragment() {
        needsReload = true;
    }

    public CreditListFragment(TicketListTab tab) {
        super(tab);
        needsReload = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // listen to session and sync changes
        RenteroLibrary.addSessionListener(this);
        // Registered here and removed in onDestroy, so callbacks keep arriving while no view
        // exists; loadCredits then skips the adapter because it is null.
        RenteroLibrary.addSyncResultListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // get adapter and assign to list
        ListView listView = (ListView) root.findViewById(R.id.rentero_ticketlist_listview);
        // A new adapter is created with each view but shares the fragment's lists, so data loaded
        // earlier shows at once.
        adapter = new CreditAdapter(getActivity(), tickets, creditStates);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) {
            loadCredits();
        }
    }

    @Override
    public void onDestroyView() {
        // A null adapter tells loadCredits that there is no list to notify.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        RenteroLibrary.removeSessionListener(this);
        RenteroLibrary.removeSyncResultListener(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Both lists are read at one position, which holds because loadCredits adds exactly one
        // product per ticket.
        final CreditTicket tic = adapter.getItem(position);
        BaseProduct creditState = creditStates.get(position);

        // Only a found, purchasable product opens the product screen; the parent must be a
        // TicketListContainerFragment, which supplies the purchase session and starts the
        // fragment.
        if (creditState != null && creditState.isPurchasable()) {
            ProductFragment frag = new ProductFragment(((TicketListContainerFragment) getParentFragment()).getPurchaseSession(), tic.getProductId(), null);
            // The origin argument tells the product screen that it was opened from the credit
            // list.
            frag.initArguments().putString("origin", "credit");
            ((TicketListContainerFragment) getParentFragment()).startFragment(frag, null);
        } else {
            // Timetable-restricted products get their own message; a missing or otherwise
            // unpurchasable product gets the general one.
            int msgId = creditState != null && creditState.isTimetableRestricted() ? R.string.rentero_credit_notpurchasable_timetable_msg : R.string.rentero_credit_notpurchasable_msg;

            new AlertDialog.Builder(getContext())
                    .setMessage(msgId)
                    .setNeutralButton(R.string.dialog_set, null)
                    .show();
        }
    }

    @Override
    public final long getNextRefreshTime() {
        // No refresh time is given; credits reload only through markStale and onResume.
        return -1L;
    }

    @Override
    protected final CharSequence getEmptyText() {
        return getText(R.string.ticketlist_empty_credit);
    }

    @Override
    public final void reloadTickets() {
        // A refresh request only marks the data stale; whether it reloads now depends on the
        // fragment being resumed.
        markStale();
    }

    @Override
    public void onTicketSyncFinished(boolean success) {
        // Credits are not reloaded on sync; only the last-update time in the footer changes.
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        // display the update time in the footer if sync has failed
        updateFooter();
    }

    /**
     * Ticket meta downloads do not affect this list, so these callbacks do nothing.
     */
    @Override
    public void onTicketMetaDownloadStarted(int ticketCount) {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> errors) {
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> errors) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
    }

    @Override
    public void onUserLoggedIn() {
        // Login and logout change which credits may be shown, so both force a reload.
        markStale();
    }

    @Override
    public void onUserLoggedOut() {
        markStale();
    }

    private void markStale() {
        needsReload = true;
        // While paused the reload waits for onResume; needsReload stays true until then.
        if (isResumed()) {
            loadCredits();
        }
    }

    /**
     * Reloads and displays the credits
     */
    private void loadCredits() {
        // clear old data
        tickets.clear();
        // Both lists are emptied first, so a logged-out user or another auth type ends with an
        // empty list and not with stale credits.
        creditStates.clear();

        // credits are only available for logged in users
        if (CacheCleaner.getAuthType(getContext()) == MobileShopAuthType.USER_PASSWORD ||
                CacheCleaner.getAuthType(getContext()) == MobileShopAuthType.TCONNECT) {
           // Only the USER_PASSWORD and TCONNECT auth types load credits; any other type leaves
           // both lists empty, and the empty text shows.
           CreditDao creditDao = new CreditDao(getActivity(),
                    DatabaseHelper.getInstance(getActivity()), BackendManager.getActiveBackend().getBackendId());
            tickets.addAll(creditDao.queryAll(null, true, null));
            ProductStore productStore = new ProductStore(getContext(), DatabaseHelper.getInstance(getContext()));

            // look up the product of each credit
            for (CreditTicket credit : tickets) {
                // Whatever getProduct returns is added, one entry per credit in ticket order,
                // which keeps positions aligned with the adapter items.
                BaseProduct product = productStore.getProduct(credit.getProductId());
                creditStates.add(product);
            }
        }
        // Cleared even when nothing was loaded, so an account without credits does not reload on
        // every resume.
        needsReload = false;

        // Between onDestroyView and the next onCreateView the lists still change but nothing is
        // notified; the next adapter picks them up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateFooter();
        }
    }

}
