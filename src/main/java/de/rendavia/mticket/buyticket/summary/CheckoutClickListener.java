/*
 * Click handler for the summary's checkout button: each click records an analytics event, then
 * hands over to SummaryFragment.onCheckoutClicked, which validates the form and sends the buy
 * request.
 */
package de.rendavia.mticket.buyticket.summary;

import android.view.View;

import de.rendavia.mticket.analytics.Analytics;

final class CheckoutClickListener implements View.OnClickListener {

    final SummaryFragment summary;
    final String action;

    CheckoutClickListener(final SummaryFragment myFragment, final String myAction) {
        summary = myFragment;
        action = myAction;
    }

    @Override
    public final void onClick(View v) {
        Analytics.track();
        summary.onCheckoutClicked();
    }
}
