package de.rendavia.mticket;

import android.view.View;

/**
 * Provides a view to display.
 */
public interface ViewProvider {

    /**
     * Called when a view needs to be provided.
     *
     * @return The view that should be displayed
     */
    View getView();
}
