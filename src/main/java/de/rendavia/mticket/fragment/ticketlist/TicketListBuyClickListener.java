/*
 * Buy button handler. It calls the analytics tracker, then shows a product list built on the
 * fragment's purchase session through the fragment's own fragment manager.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;

import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.buyticket.products.ProductListPagerFragment;

final class TicketListBuyClickListener implements View.OnClickListener {
    final TicketListPagerFragment fragment;

    TicketListBuyClickListener(TicketListPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Analytics.track();
        final ProductListPagerFragment currentFragment = new ProductListPagerFragment(fragment.getPurchaseSession());
        // The "origin" argument is put in before showFragment, so the product list has it from the
        // start.
        currentFragment.initArguments().putString("origin", "direct");
        fragment.getEosFragmentManager().showFragment(currentFragment, null, ProductListPagerFragment.TAG);
    }
}
