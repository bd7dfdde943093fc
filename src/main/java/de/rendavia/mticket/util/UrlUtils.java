/*
 * Helpers for URIs: whether a query parameter is present, dropping the query, comparing hosts
 * case-insensitively, resolving a path against the active backend, and adding a default https
 * scheme.
 */
package de.rendavia.mticket.util;

import android.net.Uri;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {

    private UrlUtils() {
    }

    public static boolean matchesParam(Uri uri, String param) {
        // getQueryParameter throws on an opaque URI such as a mailto one, so the hierarchical
        // check must come first.
        return uri.isHierarchical() && uri.getQueryParameter(param) != null;
    }

    public static Uri stripParams(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    public static boolean isSameHost(Uri uri, String host) {
        // Returns false for a null host. It also returns false when the URI has no host, because
        // equalsIgnoreCase(null) is false.
        return host != null && host.equalsIgnoreCase(uri.getHost());
    }

    /**
     * A URL relative to the active backend's host made absolute; an absolute URL stays as it is.
     */
    public static String resolve(String url) {
        Backend backend = BackendManager.getActiveBackend();
        try {
            // Resolution follows java.net.URL. A relative "tickets/1" gets the backend's protocol
            // and host in front of a root slash, while an absolute URL with its own scheme comes
            // back as given. A malformed result returns the input unchanged.
            return new URL(new URL(backend.getProtocol(), backend.getHostName(), "/"), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Trimmed, with "https://" in front when the URL names no scheme.
     */
    public static String normalizeUrl(String url) {
        String trimmed = url.trim();
        return Uri.parse(trimmed).getScheme() == null ? "https://" + trimmed : trimmed;
    }
}
