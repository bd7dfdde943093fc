/*
 * A dialog button listener that starts a LoginFragment built from the callback's conFragment and
 * buyRequestBody, shown from the callback's purchaseFragment; the button that was pressed makes no
 * difference.
 */
package de.rendavia.mticket;

import android.content.DialogInterface;

import de.rendavia.mticket.fragment.account.login.LoginFragment;

final class RetryLoginClickListener implements DialogInterface.OnClickListener {
    final CartActionCallback callback;

    RetryLoginClickListener(CartActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Opens login with the same host and buy body as the request that failed.
        LoginFragment fragment = new LoginFragment(callback.conFragment, callback.buyRequestBody);
        callback.purchaseFragment.startFragment(fragment, null);
    }
}
