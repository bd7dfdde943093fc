/*
 * Dialog button listener that calls show on the stored decision builder. AlertDialog.Builder.show
 * builds a new dialog, so each press gives a fresh copy of the decision dialog.
 */
package de.rendavia.mticket.fragment.web;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * OK of the certificate details returns to the SSL decision dialog.
 */
final class SslCertOkListener
        implements DialogInterface.OnClickListener {
    final SslAwareWebViewClient owner;
    final AlertDialog.Builder decisionBuilder;

    SslCertOkListener(SslAwareWebViewClient owner, AlertDialog.Builder decisionBuilder) {
        this.owner = owner;
        this.decisionBuilder = decisionBuilder;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.decisionBuilder.show();
    }
}
