/*
 * One-method callback that carries only the integer error code, without the URL or a description.
 */
package de.rendavia.mticket.fragment.web;

/**
 * Told when a web page could not be loaded (the WebViewClient error code).
 */
public interface WebErrorListener {

    void onLoadError(int errorCode);
}
