/*
 * Mirrors the WebView's page load progress into the fragment's navigation loading indicator. It
 * turns the indicator on at the first progress below 100 and off at 100.
 */
package de.rendavia.mticket.fragment.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class LoadProgressChromeClient
        extends WebChromeClient {
    final WebViewFragment fragment;
    private long loadStartTime = 0L;
    private boolean loading = false;

    LoadProgressChromeClient(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    public final void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
            this.fragment.getNavigationController().setLoading(false);
            System.currentTimeMillis();
            this.loading = false;
        } else {
            // The loading flag makes sure the indicator and start time are set only once per load,
            // not on every progress step below 100.
            if (!this.loading) {
                this.loadStartTime = System.currentTimeMillis();
                this.fragment.getNavigationController().setLoading(true);
                this.loading = true;
            }
        }
    }
}
