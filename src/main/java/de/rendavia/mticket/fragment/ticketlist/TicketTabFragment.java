/*
 * Shows one tab of the ticket list from a private list that the adapter reads directly, refilled
 * from TicketStore on create, on reloadTickets and on logout. Download callbacks change the flags
 * of the matching ticket in place, and sync callbacks redraw the footer. Each change reschedules
 * one delayed refresh posted on the root view. The adapter field also serves as the "view exists"
 * flag: it is set in onCreateView and cleared in onDestroyView. Listeners live from onCreate to
 * onDestroy, so events still arrive while the view is gone and then only update the list.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.OnSessionChangedListener;
import de.rendavia.mticket.TicketMetaListener;
import de.rendavia.mticket.TicketDownloadListener;
import de.rendavia.mticket.TicketOptionsDialog;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.common.DialogItem;
import de.rendavia.mticket.common.ListDialogBuilder;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.ticket.TicketActivityException;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * List page for the VALID or EXPIRED tab. It keeps its own ticket list in step with the store and
 * with download, sync and logout callbacks, and redraws on a timer so that time-dependent rows
 * stay current.
 */
public class TicketTabFragment extends TicketListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnSessionChangedListener, TicketDownloadListener, TicketMetaListener {
    public static final String TAG = TicketTabFragment.class.getSimpleName();

    /**
     * The adapter is handed this list, so it is cleared and refilled in place rather than
     * replaced. A new list would leave the adapter showing the old one.
     */
    private final List<Ticket> tickets = new ArrayList<Ticket>();
    /**
     * One instance is kept for the fragment's life so removeCallbacks can find the runnable posted
     * earlier.
     */
    private Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Null before onCreateView and after onDestroyView. Every callback checks it before notifying,
     * so events that arrive after the view is gone only update the list.
     */
    TicketListAdapter adapter;
    /**
     * Holds the view returned by the parent's onCreateView, whose visibility is set from the
     * visible flag.
     */
    private View rootView;
    /**
     * Read in onCreateView to choose VISIBLE or GONE for the root view.
     */
    private boolean visible = true;
    /**
     * Set once in onCreate and read by loadTickets; onTicketDownloadFinished builds its own
     * TicketStore instead of using this one.
     */
    private TicketStore ticketStore;

    public TicketTabFragment() {
        // default constructor required by Android
    }

    /**
     * The tab goes to TicketListFragment and comes back from getTab; loadTickets and getEmptyText
     * throw unless it is VALID or EXPIRED.
     */
    public TicketTabFragment(TicketListTab tabId) {
        super(tabId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The store must exist before loadTickets below, which reads from it.
        ticketStore = new TicketStore(getActivity(), DatabaseHelper.getInstance(getActivity()));

        // Listeners added here are removed in onDestroy. Keep the pairs matched or the library
        // keeps calling a destroyed fragment.
        RenteroLibrary.addTicketDownloadListener(this);
        RenteroLibrary.addSyncResultListener(this);
        getActivity();
        CacheCleaner.registerListener(this);

        // Runs before any view exists, so the adapter is still null: the list is filled but no
        // refresh is scheduled yet.
        loadTickets();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The parent fragment is cast to TicketListPagerFragment, so this fragment must be hosted
        // inside one or this throws ClassCastException.
        adapter = new TicketListAdapter((TicketListPagerFragment) getParentFragment(), tickets);
        // The adapter reads the tickets field, so the in-place changes made by the callbacks show
        // up after notifyDataSetChanged.
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        // Removing the divider and setting its height to zero makes the rows sit flush.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        if (visible) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // The first refresh after creation is scheduled from here, because the loadTickets call in
        // onCreate ran before there was an adapter or a view.
        super.onResume();
        // Restarts the timer each time the fragment returns; scheduleRefresh cancels any pending
        // run first, so runs do not pile up.
        scheduleRefresh();
    }

    @Override
    public void onDestroyView() {
        // The refresh is posted on this view, so it is dropped before the view goes.
        if (getView() != null) {
            getView().removeCallbacks(refreshRunnable);
        }
        // A null adapter tells the callbacks and the runnable that the view is gone.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        getActivity();
        // Undoes the three registrations made in onCreate. Between onDestroyView and this point
        // the callbacks still fire with a null adapter.
        CacheCleaner.unregister(this);
        RenteroLibrary.removeTicketDownloadListener(this);
        RenteroLibrary.removeSyncResultListener(this);
        super.onDestroy();
    }

    /**
     * Showable tickets open in the ticket activity, otherwise the options dialog if available,
     * otherwise nothing happens. A failed launch is swallowed, so the tap just does nothing.
     */
    void openItem(Ticket ticket) {
        if (ticket.isShowable()) {
            try {
                RenteroTicketActivity.launch(getActivity(), ticket.getId());
            } catch (TicketActivityException e) {
                // ignored
            }

        } else if (ticket.isOptionsAvailable()) {
            TicketOptionsDialog ticketOptionDialog = TicketOptionsDialog.create(getActivity(), ticket);
            ticketOptionDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The row's item comes from the list view's adapter and is cast, so that adapter must hold
        // Ticket objects.
        final Ticket ticket = (Ticket) parent.getAdapter().getItem(pos);
        // The tap is tracked before openItem runs, even when openItem ends up doing nothing.
        Analytics.track();
        openItem(ticket);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        // Builds a menu for the long-pressed ticket. Returns true only when a dialog was shown, so
        // an empty menu leaves the long press unconsumed.
        Ticket ticket = (Ticket) parent.getAdapter().getItem(pos);

        List<DialogItem> dialogItems = new ArrayList<DialogItem>();

        if (ticket.isShowable()) {
            final CharSequence desc = getContext().getText(R.string.rentero_btn_show_ticket);
            dialogItems.add(new ShowTicketItem(this, desc, ticket));
        }

        BackendManager.getActiveBackend().isSeasonTicketAllowed();
        BackendManager.getActiveBackend().isTicketDownloadEnabled();
        BackendManager.getActiveBackend().isTicketSharingEnabled();

        boolean shownDialog = false;

        // Only the show-ticket entry can be added above, so for a ticket that is not showable no
        // menu appears and the press returns false.
        if (dialogItems.size() > 0) {
            ListDialogBuilder.build(getActivity(), dialogItems).setNegativeButton(R.string.dialog_cancel, null).setTitle(ticket.getTitle()).show();
            shownDialog = true;
        }

        return shownDialog;
    }

    @Override
    public void onTicketDownloadStarted(final String id) {

        // Only the first ticket with a matching id is updated; unknown ids are ignored.
        for (Ticket ticket : tickets) {
            if (ticket.getId().equals(id)) {
                // Each of the three download callbacks sets all three flags and leaves exactly one
                // of them true: downloading here, downloaded on finish, failed on failure.
                ticket.setDownloading(true);
                ticket.setDownloaded(false);
                ticket.setFailed(false);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // The interval is worked out again from the current tickets, so a state change
                    // can move the next refresh earlier or later.
                    scheduleRefresh();
                }
                break;
            }
        }

    }

    /**
     * Ignored; every ticket is updated by its own finished or failed call.
     */
    @Override
    public void onAllTicketDownloadsFinished() {

    }

    @Override
    public void onTicketDownloadFinished(String id) {

        for (Ticket ticket : tickets) {
            if (ticket.getId().equals(id)) {
                // Reads a fresh copy from the store and takes its data only when present, so null
                // data keeps what is already held.
                Ticket updatedTicket = new TicketStore(getActivity(), DatabaseHelper.getInstance(getActivity())).getTicket(id);
                if (updatedTicket.getData() != null) {
                    ticket.setData(updatedTicket.getData());
                }

                ticket.setDownloading(false);
                ticket.setDownloaded(true);
                ticket.setFailed(false);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    scheduleRefresh();
                }

                BackendManager.getActiveBackend().isSeasonTicketAllowed();

                break;
            }
        }

    }

    @Override
    public void onTicketDownloadFailed(String id, int error) {

        for (Ticket ticket : tickets) {
            if (ticket.getId().equals(id)) {
                // The data already held is kept on failure; only the flags change.
                ticket.setDownloading(false);
                ticket.setDownloaded(false);
                ticket.setFailed(true);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    scheduleRefresh();
                }
                break;
            }
        }

    }

    /**
     * Returns the earliest refresh time of all tickets, capped at one day from now. With a cap of
     * now + 24 h and one ticket due in 2 h, now + 2 h is returned; with no tickets the cap itself
     * is returned.
     */
    @Override
    public final long getNextRefreshTime() {
        // Calendar.DATE adds one calendar day in the default time zone, so across a
        // daylight-saving change the cap is 23 or 25 hours away.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.add(Calendar.DATE, 1); // plus 1 day

        long newTime = calendar.getTimeInMillis(); // one day from now

        for (final Ticket ticket : tickets) {

            // earliest refresh time of all tickets
            final long refreshTime = ticket.getRefreshTime(getActivity(), 0);
            if (refreshTime < newTime) {
                newTime = refreshTime;
            }
        }
        return newTime;
    }

    @Override
    public final void reloadTickets() {
        loadTickets();
    }

    @Override
    public void onTicketSyncFinished(boolean requestSucceeded) {
        // Success and failure are treated alike; both just redraw the footer.
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        updateFooter();
    }

    /**
     * This tab ignores all four meta-download events.
     */
    @Override
    public void onTicketMetaDownloadStarted(int total) {}

    @Override
    public void onTicketMetaDownloadFinished(List<String> list) {}

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> list) {}

    @Override
    public void onTicketMetaDownloadStopped() {}

    /**
     * Login starts no reload here; only logout does.
     */
    @Override
    public void onUserLoggedIn() {

    }

    @Override
    public void onUserLoggedOut() {
        // The reload runs on the UI thread because it changes the list the adapter shows.
        getActivity().runOnUiThread(new ReloadTicketsRunnable(this));
    }

    /**
     * Puts the plural tab name in place of the first "%type" in the empty text. A template without
     * the marker is returned unchanged; tabs other than VALID and EXPIRED throw.
     */
    @Override
    protected final CharSequence getEmptyText() {
        final CharSequence type;

        TicketListTab tabId = getTab();
        switch (tabId) {
            case VALID:
                type = getText(R.string.tab_name_current_plural);
                break;
            case EXPIRED:
                type = getText(R.string.tab_name_expired_plural);
                break;
            default:
                throw new IllegalStateException("tabId == " + tabId);
        }

        BackendManager.getActiveBackend().isTicketRefreshEnabled();
        final CharSequence template = getText(R.string.ticketlist_empty);
        final SpannableStringBuilder sb = new SpannableStringBuilder(template);
        final String templateHint = "%type";

        // end is only used when the marker was found.
        final int templateHintIdx = sb.toString().indexOf(templateHint);
        final int end = templateHintIdx + templateHint.length();
        if (templateHintIdx >= 0) {
            // With the template "No %type", idx is 3 and end is 3 + 5 = 8, so the whole marker is
            // replaced and any spans in the template and in type are kept.
            sb.replace(templateHintIdx, end, type);
        }
        return sb;
    }

    /**
     * Clears and refills the list from the store for this tab, filtered for guests. Tabs other
     * than VALID and EXPIRED throw, after the list has already been cleared.
     */
    final void loadTickets() {

        // Clearing first means a failing switch below leaves the list empty, not stale.
        tickets.clear();

        final List<Ticket> newTickets;
        TicketListTab tabId = getTab();
        switch (tabId) {
            case VALID:
                newTickets = ticketStore.getValidTickets();
                break;
            case EXPIRED:
                newTickets = ticketStore.getExpiredTickets();
                break;
            default:
                throw new IllegalStateException("tabId == " + tabId);
        }

        // addAll copies the elements into the field, so the field never becomes the store's list
        // even when the filter returns its input unchanged.
        tickets.addAll(filterVisibleTickets(newTickets));

        // don't modify adapter when view has been destroyed meanwhile
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scheduleRefresh();
            // The footer is redrawn together with the rows so that both reflect the same list.
            updateFooter();
        }
    }

    /**
     * Cancels any pending refresh and posts a new one after the interval computed from the
     * tickets. -1 means nothing is due, so the timer stops. Does nothing while there is no view.
     */
    final void scheduleRefresh() {
        // getView is null before onCreateView returns and after the view is destroyed, which
        // covers the early loadTickets call from onCreate.
        if (getView() != null) {
            View body = getView();
            // Removing first keeps at most one refresh pending, however many callbacks call this
            // in a row.
            body.removeCallbacks(refreshRunnable);
            final long interval = TicketRowHelper.getNextRefreshInterval(getContext(), tickets);
            if (interval != -1) {
                // Posting on the view ties the run to that view, and onDestroyView removes it
                // before the view goes.
                body.postDelayed(refreshRunnable, interval);
            }
        }
    }

    /**
     * Guests (auth type NONE or ANONYMOUS) get only tickets visible for guests. Other users get
     * the input list itself, not a copy.
     */
    private List<Ticket> filterVisibleTickets(final List<Ticket> tickets) {
        if (CacheCleaner.getAuthType(getActivity()) == MobileShopAuthType.NONE ||
                CacheCleaner.getAuthType(getActivity()) == MobileShopAuthType.ANONYMOUS) {

            // A new list is built, so the caller's list is left unchanged; tickets keep their
            // input order.
            final List<Ticket> visibleTickets = new ArrayList<>();

            for (final Ticket t : tickets) {
                if (t.isVisibleForGuest()) {
                    visibleTickets.add(t);
                }
            }
            return visibleTickets;
        } else {
            return tickets;
        }
    }
}
