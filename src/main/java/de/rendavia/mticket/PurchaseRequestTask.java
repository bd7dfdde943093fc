/*
 * Runs a buy request and routes its outcome back to the purchase fragment: onSuccess hands the
 * result to handleProductBuyInfo, onCancelled opens a login fragment carrying the same host and
 * buy body, and onFinished hides the progress dialog and clears the busy state.
 */
package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.mticket.fragment.account.login.LoginFragment;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.ticketkauf.listener.HttpErrorListener;
import de.rendavia.ticketkauf.listener.UnauthorizedListener;

final class PurchaseRequestTask extends RequestTask {

    final ContentFragmentHost conFragment;
    final BuyRequestBody buyRequestBody;
    final PurchaseBaseFragment purchaseFragment;

    PurchaseRequestTask(PurchaseBaseFragment purchaseFragment, Context context, UnauthorizedListener callback,
                            HttpErrorListener errorCallback, ContentFragmentHost conFragment, BuyRequestBody buyRequestBody) {
        super(context, callback, errorCallback);
        this.purchaseFragment = purchaseFragment;
        this.conFragment = conFragment;
        this.buyRequestBody = buyRequestBody;
    }

    @Override
    protected final void onSuccess(Object result) {
        // The cast assumes the request yields a ProductBuyInfo; any other result type throws
        // ClassCastException.
        ProductBuyInfo info = (ProductBuyInfo) result;
        purchaseFragment.handleProductBuyInfo(conFragment, buyRequestBody, info);
    }

    @Override
    protected final void onCancelled() {
        LoginFragment fragment = new LoginFragment(conFragment, buyRequestBody);
        purchaseFragment.startFragment(fragment, null);
    }

    @Override
    protected final void onFinished() {
        // Dismisses the dialog before onPostRequest; both calls reset the navigation controller's
        // busy flag.
        purchaseFragment.triggerPurchaseDialog(false);
        purchaseFragment.onPostRequest();
    }
}
