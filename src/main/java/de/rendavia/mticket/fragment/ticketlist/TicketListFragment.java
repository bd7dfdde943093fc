/*
 * Base for one tab of the ticket list. It inflates the shared list layout with an empty view and a
 * footer showing the last server update time. From onCreate to onDestroy it is registered as a
 * refresh listener with its parent, which must be a TicketListContainerFragment because both
 * methods cast it. The tab code travels in the fragment arguments; subclasses supply the empty
 * text, the reload and the next refresh time.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.common.ServerClock;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.Calendar;

public abstract class TicketListFragment extends Fragment
{
    private static final String TAG = TicketListFragment.class.getSimpleName();
    /**
     * Argument key for the tab code; keeping it in the arguments lets a fragment recreated through
     * the no-argument constructor still find its tab.
     */
    private static final String PAGE_KEY = TicketListContainerFragment.class.getName() + ".PAGE";
    private ListView listView;
    private TextView footerView;
    /**
     * Applied to the footer whenever the view is created; both constructors set it to VISIBLE.
     */
    private int footerVisibility;
    private TicketListTab tab;

    /**
     * Default instance
     */
    public TicketListFragment()
    {
        footerVisibility = View.VISIBLE;
    }

    public TicketListFragment(TicketListTab tab)
    {
        footerVisibility = View.VISIBLE;
        Bundle args = new Bundle();
        // A null tab falls back to VALID.
        if (tab != null) {
            args.putInt(PAGE_KEY, tab.getCode());
        }
        else {
            args.putInt(PAGE_KEY, TicketListTab.VALID.getCode());
        }
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get list type from args
        tab = TicketListTab.VALID;
        if (getArguments() != null) {
            int tabInt = getArguments().getInt(PAGE_KEY, TicketListTab.VALID.getCode());
            tab = TicketListTab.fromCode(tabInt);
            // An unknown stored code fails loudly instead of falling back to a default tab.
            if (tab == null) {
                throw new IllegalArgumentException("tabInt == " + tabInt);
            }
        }

        // we are listening to refresh callbacks
        ((TicketListContainerFragment) getParentFragment()).addRefreshListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate
        View v = inflater.inflate(R.layout.fragment_ticketlist, container, false);

        // get listview and footer
        ListView listView = (ListView) v.findViewById(R.id.rentero_ticketlist_listview);
        footerView = (TextView) v.findViewById(R.id.rentero_listview_footer);
        footerView.setVisibility(footerVisibility);

        this.listView = listView;

        // empty list
        TextView emptyView = (TextView) v.findViewById(R.id.rentero_ticketlist_empty);
        // The ListView shows this view whenever its adapter has no items; the text comes from the
        // subclass and is read only here.
        listView.setEmptyView(emptyView);
        emptyView.setText(getEmptyText());

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // set footer on start because it can change in between
        updateFooter();
    }

    @Override
    public void onDestroyView()
    {
        // Cleared so that updateFooter does nothing while there is no view.
        footerView = null;
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // stop listening to refresh callbacks
        ((TicketListContainerFragment) getParentFragment()).removeRefreshListener(this);

        super.onDestroy();
    }

    public final TicketListTab getTab()
    {
        return tab;
    }

    public final ListView getListView()
    {
        return listView;
    }

    protected final void updateFooter()
    {
        // Calls before onCreateView or after onDestroyView are ignored.
        if (footerView != null) {
            TextView tv = footerView;
            long lastUpdate = ServerClock.getLastUpdateTime(getActivity().getApplicationContext());
            String text;
            // A time of zero or below means no update is recorded, so the never-updated text is
            // shown.
            if (lastUpdate > 0L) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastUpdate);
                // Gives the localized prefix, a space, then the two-digit day, the two-digit month
                // and the four-digit year separated by dots, followed by hours:minutes on a
                // 24-hour clock.
                text = getActivity().getString(R.string.last_updated_at) + " "
                        + String.format("%td.%tm.%tY %tR", calendar, calendar, calendar, calendar);
            }
            else {
                text = getActivity().getString(R.string.never_updated);
            }
            tv.setText(text);
        }
    }

    protected abstract CharSequence getEmptyText();

    /**
     * Called when the tab's tickets should be reloaded; CreditListFragment only marks its data
     * stale here.
     */
    public abstract void reloadTickets();

    public abstract long getNextRefreshTime();
}
