/*
 * Extends java.net.CookieManager with its default in-memory store and copies every Set-Cookie
 * header into android.webkit.CookieManager. clearSession empties both stores, and flush persists
 * the WebView side. getSessionId reads the session value back from the WebView store for the
 * active backend.
 */
package de.rendavia.mticket.cookie;

import android.content.Context;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The process-wide cookie handler of HttpURLConnection. Every cookie it accepts also goes to the
 * WebView's store, so requests and web pages share the backend session (cookie "session").
 */
public class SessionCookieHandler extends CookieManager {

    private static final String SESSION_COOKIE = "session";

    public SessionCookieHandler(CookiePolicy policy) {
        // A null store makes the JDK use its own in-memory store.
        super(null, policy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        super.put(uri, responseHeaders);
        android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names are compared without case, as HTTP header names are case-insensitive.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    // Each header value is set whole for the request URI, so the WebView applies
                    // the cookie's own attributes such as Path and Expires.
                    webCookies.setCookie(uri.toString(), cookie);
                }
            }
        }
    }

    /**
     * Writes the WebView's cookies to storage.
     */
    public void flush() {
        android.webkit.CookieManager.getInstance().flush();
    }

    /**
     * Drops the session (logout): the cookies of both stores that end with the session.
     */
    public void clearSession(Context context) {
        getCookieStore().removeAll();
        // The WebView loses only its session cookies, those without an expiry, while the JDK store
        // loses all of its cookies; the null callback means no result is awaited.
        android.webkit.CookieManager.getInstance().removeSessionCookies(null);
    }

    /**
     * @return the backend's session id in the WebView's store, or null
     */
    public static String getSessionId(android.webkit.CookieManager cookieManager) {
        Backend backend = BackendManager.getActiveBackend();
        // The cookies for the backend's root path come back as one string such as "a=1;
        // session=xyz".
        String cookies = cookieManager.getCookie(backend.getProtocol() + "://" + backend.getHostName() + "/");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // A limit of 2 keeps any '=' inside the value; e.g. "session=a=b" gives "a=b".
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }
}
