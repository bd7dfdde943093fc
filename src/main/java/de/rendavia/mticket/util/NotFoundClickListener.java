/*
 * Click listener for the not-found dialog that navigates to the product list through the
 * HttpErrorHandler's host.
 */
package de.rendavia.mticket.util;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.products.ProductListFragment;
import de.rendavia.mticket.buyticket.products.ProductListPagerFragment;

final class NotFoundClickListener implements DialogInterface.OnClickListener {

    final HttpErrorHandler errorHandler;

    NotFoundClickListener( HttpErrorHandler errorHandler ) {
        this.errorHandler = errorHandler;
    }


    @Override
    public final void onClick( DialogInterface dialog, int which ) {
        Fragment fragment = errorHandler.host.findProductListFragment();
        // With no product list fragment, the back stack is cleared and a new pager fragment is
        // pushed. An existing but hidden fragment is reached by popping the back stack to
        // ProductListFragment's tag. A visible one leaves navigation unchanged.
        if ( fragment == null ) {
            errorHandler.host.clearBackStack();
            BackendManager.getActiveBackend();
            Backend.supportsVouchers();
            errorHandler.host.replaceFragmentWithBackStack( new ProductListPagerFragment( errorHandler.fragment ), ProductListPagerFragment.TAG );
        } else if ( !fragment.isVisible() ) {
            errorHandler.host.popBackStackTo( ProductListFragment.TAG );
        }
    }
}
