/*
 * Dialog button listener that starts the system wireless-settings screen through the
 * WebViewFragment it holds and ignores which dialog and which button called it.
 */
package de.rendavia.mticket.fragment.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system network settings from the fragment's activity.
 */
final class OpenSettingsListener
        implements DialogInterface.OnClickListener {
    final WebViewFragment fragment;

    OpenSettingsListener(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Goes through Fragment.startActivity, so the fragment must still be attached to an
        // activity when the button is pressed.
        fragment.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
