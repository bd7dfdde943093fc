/*
 * Holds one deferred navigation request, unchanged after construction, which FragmentNavigator
 * stores while deferring and replays in commitPendingNavigation. The type code selects the action
 * there: 0 replaces with fragment and arguments, 1 pops to the tag using the "popBackStack_Flags"
 * argument, and 2 clears the back stack.
 */
package de.rendavia.mticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class PendingNavigation {

    private boolean addToBackStack;

    private Fragment fragment;

    private String tag;

    private Bundle arguments;

    private int type;

    public PendingNavigation(Fragment fragment, boolean addToBackStack, String tag,
            Bundle arguments, int type) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
        this.tag = tag;
        this.arguments = arguments;
        this.type = type;
    }

    public final Fragment getFragment() {
        return fragment;
    }

    public final boolean isAddToBackStack() {
        return addToBackStack;
    }

    public final String getTag() {
        return tag;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final int getType() {
        return type;
    }
}
