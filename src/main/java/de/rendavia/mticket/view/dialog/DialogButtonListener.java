package de.rendavia.mticket.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Listener which forwards a view click to a dialog's listener as a click on the given button.
 */
public final class DialogButtonListener implements View.OnClickListener {
    private final Dialog dialog;
    private final DialogInterface.OnClickListener listener;
    private final int which;

    public DialogButtonListener(Dialog dialog, DialogInterface.OnClickListener listener,
                                int which) {
        this.dialog = dialog;
        this.listener = listener;
        this.which = which;
    }

    @Override
    public final void onClick(View view) {
        // Passes the stored dialog and button constant instead of the view, so the target handles
        // it like a normal dialog button press.
        listener.onClick(dialog, which);
    }
}
