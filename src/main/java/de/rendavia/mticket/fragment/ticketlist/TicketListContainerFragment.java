/*
 * Declares what a ticket list page needs from its pager parent: registering for reloads, reaching
 * the activity's TaskFragment, and opening another fragment under a tag.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.support.v4.app.Fragment;

import de.rendavia.mticket.fragment.task.TaskFragment;

/**
 * The pager host of the ticket list pages (TicketListPagerFragment): every page casts its parent
 * fragment to it.
 */
public interface TicketListContainerFragment {

    void addRefreshListener(TicketListFragment fragment);

    void removeRefreshListener(TicketListFragment fragment);

    TaskFragment getPurchaseSession();

    void startFragment(Fragment fragment, String tag);
}
