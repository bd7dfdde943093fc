/*
 * Keeps one PurchaseContext cart for the activity in a headless, retained fragment and exposes it
 * through the ContentFragmentHost methods. setRetainInstance keeps the same instance, and so the
 * same cart, across configuration changes. onSaveInstanceState parcels the cart so that onCreate
 * can restore it when the fragment is recreated from saved state. getCart, getCartData and
 * getCartFragment all return the current cart object. clearCartData swaps in a new empty object,
 * so callers still holding the old reference keep the old cart.
 */
package de.rendavia.mticket.fragment.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.fragment.content.PurchaseContext;

/**
 * Headless fragment of RenteroActivity that holds the shared cart state; retained across
 * configuration changes and saved with the activity's state.
 */
public class TaskFragment extends Fragment implements ContentFragmentHost {

    private static final String KEY_CART = TaskFragment.class.getName() + ".CART";

    private PurchaseContext cart = new PurchaseContext();

    public TaskFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Without a saved cart, the empty one created with the field is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CART)) {
            cart = savedInstanceState.getParcelable(KEY_CART);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_CART, cart);
    }

    /**
     * Runs the work held back while the activity's state was saved; nothing in the app holds
     * work back here, the navigation keeps its own (FragmentNavigator).
     */
    public void runPendingTasks() {
    }

    /**
     * The shared cart, with its line count.
     */
    public PurchaseContext getCart() {
        return cart;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public PurchaseContext getCartData() {
        return cart;
    }

    @Override
    public PurchaseContext getCartFragment() {
        return cart;
    }

    @Override
    public void clearCartData() {
        cart = new PurchaseContext();
    }

    @Override
    public void refreshCart() {
        cart.refresh();
    }

    /**
     * The origin given with the extras the app was opened with ("timetable" from a host app).
     */
    @Override
    public String getOrigin() {
        // A detached fragment or a missing extras bundle yields null.
        Bundle extras = getActivity() != null
                ? getActivity().getIntent().getBundleExtra("de.rendavia.mticket.RenteroLibrary.DATA") : null;
        return extras != null ? extras.getString("origin") : null;
    }
}
