/*
 * Keeps the wanted visibility and spinner state in fields and pushes both to the menu item on
 * every change, so setHidden and setSpinning may be called before or after attach.
 */
package de.rendavia.mticket.view;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drives the action-bar progress item: shows or hides it and starts or stops its spinner. The
 * state set before the menu exists is applied when the item is attached.
 */
public class ProgressBarHandler {

    private MenuItem item;
    /**
     * Starts hidden, so an attached item stays invisible until setHidden(false).
     */
    private boolean hidden = true;
    private boolean spinning;

    public ProgressBarHandler(Activity activity, FrameLayout fragmentContainer) {
    }

    public void attach(MenuItem item) {
        this.item = item;
        update();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        update();
    }

    public void setSpinning(boolean spinning) {
        this.spinning = spinning;
        update();
    }

    private void update() {
        if (item != null) {
            item.setVisible(!hidden);
            View spinner = item.getActionView();
            if (spinner != null) {
                // INVISIBLE keeps the spinner's layout space while it is stopped.
                spinner.setVisibility(spinning ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
