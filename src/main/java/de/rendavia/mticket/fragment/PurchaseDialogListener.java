/*
 * An interface with no behaviour: the implementer handles each purchase outcome, and onHttpError
 * gets the status of the failed response.
 */
package de.rendavia.mticket.fragment;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Callbacks of the purchase progress: dismissed, failed, retried, or the cart cleared.
 */
public interface PurchaseDialogListener {

    void onPurchaseDismissed();

    void onHttpError(HttpResponseStatus status);

    void retryBuy();

    void onCartCleared();
}
