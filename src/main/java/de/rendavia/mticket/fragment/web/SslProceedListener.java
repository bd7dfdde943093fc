/*
 * Dialog button listener that calls proceed on the WebView's SslErrorHandler, so the page load
 * that raised the certificate error continues, whichever button index is passed.
 */
package de.rendavia.mticket.fragment.web;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

final class SslProceedListener
        implements DialogInterface.OnClickListener {
    final SslAwareWebViewClient owner;
    final SslErrorHandler handler;

    SslProceedListener(SslAwareWebViewClient owner, SslErrorHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.handler.proceed();
    }
}
