/*
 * Gives a view focus and asks the input method to show the soft keyboard for it, as a Runnable
 * that can be posted to run later.
 */
package de.rendavia.mticket.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class FocusRequestRunnable implements Runnable {

    final View view;


    FocusRequestRunnable( View view ) {
        this.view = view;
    }


    @Override
    public final void run() {
        // Focuses the view and opens the soft keyboard for it.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        // SHOW_IMPLICIT is a request the system may decline, unlike SHOW_FORCED.
        imm.showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
    }
}
