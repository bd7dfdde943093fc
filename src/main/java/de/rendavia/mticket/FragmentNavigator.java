/*
 * Wraps one FragmentManager and a fixed container view to show, replace and pop fragments, and can
 * defer navigation while the host cannot run transactions. The first showFragment adds a fragment;
 * later calls and the replace methods go through performReplace. performReplace either commits a
 * replace at once or, while deferring is on, records one PendingNavigation that
 * commitPendingNavigation runs later. The host drives deferral and saved-state flags through
 * setDeferring, commitPendingNavigation and setStateSaved. The current fragment is kept so it can
 * be put into and read back from the instance-state Bundle.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.products.ProductListFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.options.ServiceOptionFragment;
import de.rentero.mobile.android.wienerlinien.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The {@link FragmentNavigator} defines a facade for all the navigation according to the fragments.
 */
public class FragmentNavigator {

    private static final String TAG = FragmentNavigator.class.getSimpleName();
    private static final String INIT_FRAGMENT_KEY = FragmentNavigator.class.getName()
            + ".INIT_FRAGMENT";

    private Context context;
    private FragmentManager fragmentManager;
    /**
     * While true, replace and pop-to-tag requests are stored instead of committed, and plain pops
     * and clearBackStack are skipped.
     */
    private boolean deferring = false;
    /**
     * Holds at most one deferred request; a newer one overwrites an older one, so only the last is
     * run.
     */
    private PendingNavigation pendingNavigation;
    /**
     * Becomes true after the first fragment is added or restored, which switches showFragment from
     * add to replace.
     */
    private boolean fragmentShown = false;
    /**
     * Updated only by the first add in showFragment and by restoreFragment; replaces do not change
     * it.
     */
    private Fragment currentFragment;
    private int containerId;
    /**
     * Set only from outside through setStateSaved; while true, saveFragment writes nothing.
     */
    private boolean stateSaved;

    /**
     * Create a new instance of the {@link FragmentNavigator}.
     *
     * @param context
     * @param fragmentManager
     */
    public FragmentNavigator(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;

        containerId = R.id.rentero_fragment_container;
    }

    /**
     * The first call adds without animation or back-stack entry; later calls behave like
     * navigateTo with the back stack enabled.
     */
    public final void showFragment(Fragment fragment, Bundle arguments, String tag) {
        if (fragmentShown) {
            navigateTo(fragment, arguments, true, tag);
        } else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Arguments are merged into an existing Bundle when the fragment has one, so earlier
            // keys not overwritten survive.
            if (arguments != null) {
                if (fragment.getArguments() != null) {
                    fragment.getArguments().putAll(arguments);
                } else {
                    fragment.setArguments(arguments);
                }
            }

            ft.add(containerId, fragment, tag);
            ft.commit();

            currentFragment = fragment;
            fragmentShown = true;
        }
    }

    private void performReplace(Fragment fragment, Bundle arguments, boolean addToBackStack,
                                String tag) {
        // When deferred, the fragment and arguments are stored untouched and merged only once the
        // pending request is committed.
        if (!deferring) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

            if (arguments != null) {
                if (fragment.getArguments() != null) {
                    fragment.getArguments().putAll(arguments);
                } else {
                    fragment.setArguments(arguments);
                }
            }

            // setAllowOptimization() is called via reflection
            try {
                // The method is looked up on the transaction's runtime class; if it is missing or
                // the call fails, the exception is caught and the replace continues without it.
                Class<?> clazz = Class.forName(transaction.getClass().getName());
                Method method = clazz.getDeclaredMethod("setAllowOptimization", boolean.class);
                method.invoke(transaction, true);
            } catch (ClassNotFoundException ex) {
                new StringBuilder("isAndroidBeamEnabled(): ").append(ex.getMessage());
            } catch (NoSuchMethodException ex) {
                new StringBuilder("isAndroidBeamEnabled(): ").append(ex.getMessage());
            } catch (IllegalAccessException ex) {
                new StringBuilder("isAndroidBeamEnabled(): ").append(ex.getMessage());
            } catch (IllegalArgumentException ex) {
                new StringBuilder("isAndroidBeamEnabled(): ").append(ex.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            transaction.replace(containerId, fragment, tag);
            // The tag also names the back-stack entry, which popBackStackTo uses to return here.
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            transaction.commit();
        } else {
            // Type 0 marks a replace for commitPendingNavigation.
            pendingNavigation = new PendingNavigation(fragment, addToBackStack, tag, arguments, 0);
        }
    }

    public final void navigateTo(Fragment fragment, Bundle arguments, boolean addToBackStack,
                                 String tag) {
        performReplace(fragment, arguments, addToBackStack, tag);
    }

    /**
     * Replaces the current fragment and adds it to the backstack.
     *
     * @param fragment  new target fragment
     * @param tag       tag
     */
    public final void replaceFragment(Fragment fragment, String tag) {
        performReplace(fragment, null, true, tag);
    }

    /**
     * Replaces the current fragment and adds it to the backstack.
     *
     * @param fragment  new target fragment
     * @param tag       tag
     */
    public final void replaceFragmentWithBackStack(Fragment fragment, String tag) {
        // Behaves exactly like replaceFragment.
        performReplace(fragment, null, true, tag);
    }

    /**
     * Replaces the current fragment, adds it to the backstack and returns the backstack ID.
     *
     * @param fragment  new target fragment
     * @param tag       tag
     *
     * @return  backstack ID
     */
    public final int replaceWithBackStackId(Fragment fragment, String tag) {
        // Unlike the other replace methods, this ignores deferring and uses no animation; commit
        // returns the back-stack entry id because the transaction is added to the back stack.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        transaction.addToBackStack(tag);
        return transaction.commit();
    }

    private Fragment findFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    @Deprecated
    public final ProductFragment findProductFragment() {
        // Each finder returns the fragment registered under its class's tag, or null when none
        // exists or a different type holds that tag.
        Fragment tmp = findFragmentByTag(ProductFragment.logTag);
        if (tmp != null && tmp instanceof ProductFragment) {
            return (ProductFragment) tmp;
        }
        return null;
    }

    @Deprecated
    public final ProductListFragment findProductListFragment() {
        Fragment tmp = findFragmentByTag(ProductListFragment.TAG);
        if (tmp != null && tmp instanceof ProductListFragment) {
            return (ProductListFragment) tmp;
        }
        return null;
    }

    @Deprecated
    public final SummaryFragment findSummaryFragment() {
        Fragment tmp = findFragmentByTag(SummaryFragment.TAG);
        if (tmp != null && tmp instanceof SummaryFragment) {
            return (SummaryFragment) tmp;
        }
        return null;
    }

    @Deprecated
    public final InfoOptionFragment findInfoOptionFragment() {
        Fragment tmp = findFragmentByTag(InfoOptionFragment.TAG);
        if (tmp != null && tmp instanceof InfoOptionFragment) {
            return (InfoOptionFragment) tmp;
        }
        return null;
    }

    @Deprecated
    public final ServiceOptionFragment findServiceOptionFragment() {
        Fragment tmp = findFragmentByTag(ServiceOptionFragment.TAG);
        if (tmp != null && tmp instanceof ServiceOptionFragment) {
            return (ServiceOptionFragment) tmp;
        }
        return null;
    }

    public final void setDeferring(boolean deferring) {
        this.deferring = deferring;
    }

    public final void commitPendingNavigation() {
        // Deferring is cleared first so navigateTo and clearBackStack commit now instead of being
        // stored again.
        deferring = false;

        if (pendingNavigation != null) {
            // 0: navigate, 1: pop back stack to tag, 2: clear back stack
            switch (pendingNavigation.getType()) {
                case 0:
                    navigateTo(pendingNavigation.getFragment(), pendingNavigation.getArguments(),
                            pendingNavigation.isAddToBackStack(),
                            pendingNavigation.getTag());
                    break;
                case 1:
                    // A pop to a tag runs only when a fragment with that tag still exists, with
                    // flags taken from the stored arguments or 0.
                    Fragment fragment = findFragmentByTag(pendingNavigation.getTag());
                    if (fragment != null) {
                        int flags = pendingNavigation.getArguments() != null
                                ? pendingNavigation.getArguments().getInt("popBackStack_Flags")
                                : 0;

                        fragmentManager.popBackStack(pendingNavigation.getTag(), flags);
                    }
                    break;
                case 2:
                    clearBackStack();
                    break;
            }
        }
        // Cleared in every case, including unknown type codes, so a request runs at most once.
        pendingNavigation = null;
    }

    public final void popBackStackTo(String tag) {
        if (!deferring) {
            // Flags 0 pop everything above the entry named tag and keep that entry.
            fragmentManager.popBackStack(tag, 0);
        } else {
            Bundle args = new Bundle();
            args.putInt("popBackStack_Flags", 0);

            pendingNavigation = new PendingNavigation(null, false, tag, args, 1);
        }
    }

    public final void popBackStack() {
        // Unlike popBackStackTo, a plain pop while deferring is dropped, not queued.
        if (!deferring) {
            fragmentManager.popBackStack();
        }
    }

    public final int getBackStackSize() {
        return fragmentManager.getBackStackEntryCount();
    }

    public final void clearBackStack() {
        // Popping inclusively to the id of the bottom entry empties the whole stack; when
        // deferring or already empty, nothing happens.
        if (fragmentManager.getBackStackEntryCount() > 0 && !deferring) {
            int id = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public final boolean popBackStackIfPossible() {
        if (!deferring) {
            if (currentFragment != null) {
                currentFragment.getClass().getSimpleName();
            }
            // A null name with POP_BACK_STACK_INCLUSIVE pops all entries; the return value only
            // says whether the pop was issued, not whether anything was on the stack.
            fragmentManager.popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

            return true;
        } else {
            return false;
        }
    }

    public final boolean restoreFragment(Bundle savedInstanceState) {
        // savedInstanceState must be non-null.
        if (savedInstanceState.containsKey(INIT_FRAGMENT_KEY)) {
            currentFragment = fragmentManager.getFragment(savedInstanceState,
                INIT_FRAGMENT_KEY);
            fragmentShown = true;
            // Whenever a saved fragment is found, the backend is initialized and loaded before the
            // back stack is inspected.
            BackendManager.initialize(context);
            Backend.ensureLoaded();

            // any restored fragment other than the ticket list clears the whole back stack
            if (!TicketListPagerFragment.TAG.equals(currentFragment.getTag())) {
                fragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Reset so the caller gets false and the next showFragment adds a fresh fragment.
                fragmentShown = false;
            }
        }

        return fragmentShown;
    }

    public final void saveFragment(Bundle outState) {
        // Nothing is saved before the first fragment is shown or while stateSaved is true;
        // restoreFragment then finds no key and returns false.
        if (fragmentShown && !stateSaved) {
            fragmentManager.putFragment(outState, INIT_FRAGMENT_KEY, currentFragment);
        }
    }

    public final void setStateSaved(boolean stateSaved) {
        this.stateSaved = stateSaved;
    }

    public final boolean isStateSaved() {
        return stateSaved;
    }
}
