/*
 * The purchase screens get the shared cart state through this interface; LoginFragment stores
 * getFragment() in its arguments with putFragment so it can find the host again after a login.
 */
package de.rendavia.mticket.fragment.content;

import android.support.v4.app.Fragment;

/**
 * The fragment that holds the cart state of a purchase across the product, summary and payment
 * screens; those screens find it again through their fragment manager.
 */
public interface ContentFragmentHost {

    /**
     * The host itself, as the fragment it is.
     */
    Fragment getFragment();

    PurchaseContext getCartData();

    /**
     * The same cart state as {@link #getCartData()}.
     */
    PurchaseContext getCartFragment();

    void clearCartData();

    void refreshCart();

    String getOrigin();
}
