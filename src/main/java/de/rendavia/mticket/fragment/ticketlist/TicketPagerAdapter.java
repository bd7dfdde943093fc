/*
 * Builds the ticket pager's tab list once, in the constructor, from the active backend's settings,
 * then maps each page position to a tab, a new list fragment and an uppercase title. Positions
 * index straight into that list, so getItem, getPageTitle, getTab and indexOfTab agree on page
 * order. A tab that a switch does not cover raises an IllegalStateException describing the
 * requested tab, the current list, the known tabs and every enum value.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ArrayUtils;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TicketPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = TicketPagerAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Not changed after the constructor; its order defines the page positions.
     */
    private final ArrayList<TicketListTab> tabs = new ArrayList<>();

    public TicketPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
        // VALID is always page 0 and EXPIRED, when the backend enables it, page 1. CREDIT is
        // never added here, though getItem and getPageTitle handle it.
        tabs.add(TicketListTab.VALID);
        if (BackendManager.getActiveBackend().isExpiredTabEnabled()) {
            tabs.add(TicketListTab.EXPIRED);
        }
    }

    @Override
    public Fragment getItem(int idx) {
        final TicketListFragment fragment;
        // An idx outside the list makes tabs.get throw IndexOutOfBoundsException before the switch
        // is reached.
        TicketListTab tabId = tabs.get(idx);
        switch (tabId) {
            case VALID:
            case EXPIRED:
                // A new fragment is created on every call; VALID and EXPIRED share one class and
                // differ only in the tab passed in.
                fragment = new TicketTabFragment(tabId);
                break;
            case CREDIT:
                fragment = new CreditListFragment(tabId);
                break;
            default:
                throw unknownTabError(tabId);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int idx) {
        final String label;
        TicketListTab tabId = tabs.get(idx);
        switch (tabId) {
            case VALID:
                label = getLabel(R.string.tab_name_current);
                break;
            case EXPIRED:
                label = getLabel(R.string.tab_name_expired);
                break;
            case CREDIT:
                label = getLabel(R.string.tab_name_credit);
                break;
            default:
                throw unknownTabError(tabId);
        }
        return label;
    }

    private String getLabel(int resId) {
        // A fixed locale keeps the uppercase conversion the same on every device, so an 'i'
        // becomes 'I' even under a Turkish device locale.
        Locale locale = Locale.GERMANY;
        return context.getString(resId).toUpperCase(locale);
    }

    public final int indexOfTab(TicketListTab ticketListTab) {
        // Returns -1 for a tab that is not in the list, such as EXPIRED when the backend disables
        // it, or CREDIT.
        return tabs.indexOf(ticketListTab);
    }

    public final TicketListTab getTab(final int pos) {
        return tabs.get(pos);
    }

    private IllegalStateException unknownTabError(final TicketListTab tab) {
        StringBuilder infoMessage = new StringBuilder();
        // The parts are separated by single spaces, giving a message of the form 'tab=...
        // tabs=[...] known=[...] enumValues=[...]'.
        infoMessage.append("tab="); infoMessage.append(describeTab(tab)); infoMessage.append(" ");
        infoMessage.append("tabs="); infoMessage.append(describeTabs(tabs)); infoMessage.append(" ");
        infoMessage.append("known="); infoMessage.append(describeTabs(ArrayUtils.toList(new TicketListTab[]{TicketListTab.VALID, TicketListTab.CREDIT, TicketListTab.EXPIRED}))); infoMessage.append(" ");
        // Listing values() next to the fixed known list shows any constant that the switches lack.
        infoMessage.append("enumValues="); infoMessage.append(describeTabs(Arrays.asList(TicketListTab.values())));
        return new IllegalStateException(infoMessage.toString());
    }

    private static String describeTabs(final List<TicketListTab> tabs) {
        StringBuilder string = new StringBuilder("[");
        for (final TicketListTab tab : tabs) {
            // A length above 1 means an entry already follows the opening bracket, so the
            // separator goes before every entry but the first: two tabs give '[A, B]' and none
            // give '[]'.
            if (string.length() > 1) {
                string.append(", ");
            }
            string.append(describeTab(tab));
        }
        string.append("]");
        return string.toString();
    }

    private static String describeTab(final TicketListTab tab) {
        if (tab == null) {
            return "null";
        } else {
            // identityHashCode tells apart instances whose toString matches, and getCode shows the
            // tab's code beside its name.
            return "Tab@" + System.identityHashCode(tab) + "{" + tab.toString() + "(" + tab.getCode() + ")}";
        }
    }

}
