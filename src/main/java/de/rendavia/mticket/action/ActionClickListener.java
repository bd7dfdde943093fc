/*
 * Maps an action identifier to an Intent once, in create, and starts that Intent with the stored
 * context each time the dialog button is clicked.
 */
package de.rendavia.mticket.action;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Runs the action that a server error dialog names for a button: "store" opens the app's store
 * page, "settings" the system settings.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {

    private final Context context;
    private final Intent intent;

    private ActionClickListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Null for an unknown action: the button then only dismisses the dialog.
     */
    public static DialogInterface.OnClickListener create(Context context, String identifier) {
        Intent intent;
        if ("store".equals(identifier)) {
            // The market scheme with this app's own package name opens the app's listing in the
            // installed store app.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        } else if ("settings".equals(identifier)) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        } else {
            return null;
        }
        return new ActionClickListener(context, intent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which button was pressed does not matter; each listener is bound to exactly one action.
        context.startActivity(intent);
    }
}
