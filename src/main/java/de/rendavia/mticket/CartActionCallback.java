package de.rendavia.mticket;

import android.app.AlertDialog;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.common.CacheCleaner;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * Implements the failure handling for the buy request.
 */
final class CartActionCallback implements UnauthorizedListener {

    final PurchaseBaseFragment purchaseFragment;
    final ContentFragmentHost conFragment;
    final BuyRequestBody buyRequestBody;

    /**
     * Keeps the fragment, host and body, so the retry dialog can open login for the same buy
     * request.
     */
    CartActionCallback(PurchaseBaseFragment purchaseFragment, ContentFragmentHost conFragment, BuyRequestBody buyRequestBody) {
        super();
        this.purchaseFragment = purchaseFragment;
        this.conFragment = conFragment;
        this.buyRequestBody = buyRequestBody;
    }

    // ----------------------------------------------------------------------
    // - Callback Methods
    // ----------------------------------------------------------------------

    /**
     * Called on unsuccessful processing.
     */
    @Override
    public final void onUnauthorized() {
        // For user/password auth, the stored login is marked unauthenticated and a 401 dialog
        // offers login again through RetryLoginClickListener. Any other auth type goes straight
        // to the activity's login request.
        if (CacheCleaner.getAuthType(purchaseFragment.getActivity()) == MobileShopAuthType.USER_PASSWORD) {
            CacheCleaner.setAuthenticated(purchaseFragment.getActivity(), false);

            HttpResponseStatus status = new HttpResponseStatus(401);
            AlertDialog.Builder builder = ErrorDialogFactory.createErrorBuilder(purchaseFragment.getActivity(), status);
            builder.setNeutralButton(R.string.dialog_set, new RetryLoginClickListener(CartActionCallback.this));
            builder.create().show();
        } else {
            purchaseFragment.mActivity.requestLogin();
        }
    }
}
