/*
 * Cancel listener for the certificate details dialog; it calls show on the stored decision
 * builder, which creates and shows a new decision dialog each time.
 */
package de.rendavia.mticket.fragment.web;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Closing the certificate details returns to the SSL decision dialog.
 */
final class SslDialogCancelListener
        implements DialogInterface.OnCancelListener {
    final SslAwareWebViewClient owner;
    final AlertDialog.Builder decisionBuilder;

    SslDialogCancelListener(SslAwareWebViewClient owner, AlertDialog.Builder decisionBuilder) {
        this.owner = owner;
        this.decisionBuilder = decisionBuilder;
    }

    public final void onCancel(DialogInterface dialog) {
        this.decisionBuilder.show();
    }
}
