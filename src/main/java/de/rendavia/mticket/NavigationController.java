/*
 * Keeps the shell's navigation state in fields and pushes all of it to the views in update, which
 * every setter calls. The action bar gets the title, the up button and the elevation. The view
 * rentero_navigation_button gets its text, listener, visibility and enabled state. The progress
 * bar handler is shown and spun while any work flag is set, and because the flags combine rather
 * than override, clearing one of several leaves the spinner running.
 */
package de.rendavia.mticket;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;

import de.rentero.mobile.android.wienerlinien.R;

/**
 * The navigation of {@link RenteroActivity} that a screen sets up: action bar title and back
 * button, the action button below the screen and the progress spinner. Each change is applied
 * at once. The tab strips live in the pager screens; while one is shown the action bar drops its
 * shadow so bar and strip read as one.
 */
public class NavigationController {

    private final RenteroActivity activity;
    /**
     * Read once at construction so that update can restore the bar's elevation after tabs set it
     * to 0; it is 0 when there is no action bar.
     */
    private final float barElevation;

    private CharSequence title;
    private String actionText;
    private View.OnClickListener actionListener;
    private boolean actionVisible;
    private boolean actionEnabled;
    private boolean backButtonVisible;
    private boolean enabled;

    /**
     * Four separate work flags: the spinner shows while at least one is true, so each caller
     * should clear only its own.
     */
    private boolean busy;
    private boolean loading;
    private boolean refreshing;
    private boolean progressVisible;

    private boolean tabs;
    private boolean tabStrip;

    public NavigationController(RenteroActivity activity) {
        this.activity = activity;
        ActionBar bar = activity.getSupportActionBar();
        barElevation = bar != null ? bar.getElevation() : 0;
        reset();
    }

    /**
     * Clears title and buttons before a screen sets its own.
     */
    public void reset() {
        // Only the title and button state are reset here; busy, loading, refreshing, progress and
        // the tab flags carry over to the next screen.
        title = null;
        actionText = null;
        actionListener = null;
        actionVisible = false;
        actionEnabled = true;
        backButtonVisible = true;
        enabled = true;
        update();
    }

    public void update() {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            // A null title falls back to the app name.
            bar.setTitle(title != null ? title : activity.getString(R.string.rentero_app_name));
            // The up arrow needs both the flag and at least one entry on the fragment back stack,
            // so the first screen never shows it.
            bar.setDisplayHomeAsUpEnabled(backButtonVisible
                    && activity.getFragmentController().getBackStackSize() > 0);
            bar.setElevation(tabs || tabStrip ? 0 : barElevation);
        }

        // The button may be absent from the layout, in which case only the bar and the spinner are
        // updated.
        Button button = (Button) activity.findViewById(R.id.rentero_navigation_button);
        if (button != null) {
            // A button without text stays hidden even when it was set visible.
            button.setVisibility(actionVisible && actionText != null ? View.VISIBLE : View.GONE);
            button.setText(actionText);
            button.setOnClickListener(actionListener);
            // All three conditions must allow it; e.g. setActionButtonEnabled(true) while busy
            // still leaves the button disabled.
            button.setEnabled(actionEnabled && enabled && !busy);
        }

        boolean working = busy || loading || refreshing || progressVisible;
        activity.getProgressBarHandler().setHidden(!working);
        activity.getProgressBarHandler().setSpinning(working);
    }

    public void setTitle(String title) {
        this.title = title;
        update();
    }

    public void setTitle(int titleId) {
        setTitle(activity.getString(titleId));
    }

    public void setTitleResource(int titleId) {
        setTitle(titleId);
    }

    public void setProgressVisible(boolean progressVisible) {
        this.progressVisible = progressVisible;
        update();
    }

    /**
     * While busy (a request runs) the action button is disabled.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        update();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        update();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        update();
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        update();
    }

    public void showTabs() {
        tabs = true;
        update();
    }

    public void hideTabs() {
        tabs = false;
        update();
    }

    public void showTabStrip() {
        tabStrip = true;
        update();
    }

    public void hideTabStrip() {
        tabStrip = false;
        update();
    }

    public void setActionButton(String text, View.OnClickListener listener) {
        actionText = text;
        actionListener = listener;
        // Setting a button also makes it visible; setActionButtonVisible(false) hides it but keeps
        // its text and listener.
        actionVisible = true;
        update();
    }

    public void setActionButtonEnabled(boolean enabled) {
        actionEnabled = enabled;
        update();
    }

    public void setActionButtonVisible(boolean visible) {
        actionVisible = visible;
        update();
    }

    public void hideActionButton() {
        setActionButtonVisible(false);
    }

    /**
     * The shell has no journey planner button, so there is nothing to hide.
     */
    public void hideJourneyPlannerButton() {
    }

    public void setBackButtonVisible(boolean visible) {
        backButtonVisible = visible;
        update();
    }
}
