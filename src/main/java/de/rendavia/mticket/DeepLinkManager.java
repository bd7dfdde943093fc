/*
 * Keeps a map from return link to DeepLinkTarget so that a browser flow's result reaches the
 * fragment that started it. A caller asks getBrowserDoneUrl for a fresh link and registers it with
 * route. On return it looks the target up with findTarget and reads the result with
 * getRequestCode, and handleIntent then drops the route. saveState and restoreState carry the map
 * across activity recreation in one nested bundle, and hasState tells whether a bundle holds one.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Routes the links the browser returns to (mticket://browser/done/{id}?code={result code}) back
 * to the fragment that opened the browser. A route is keyed by the link without its query and
 * lasts until {@link #handleIntent(Intent)} takes it; routes survive recreation, their fragments
 * are found again through the fragment manager.
 */
public class DeepLinkManager implements DeepLinkHandler {

    /**
     * Key of the nested routes bundle; the class name prefix keeps it apart from the activity's
     * other saved entries.
     */
    private static final String KEY_ROUTES = DeepLinkManager.class.getName() + ".ROUTES";

    private static final String PARAM_CODE = "code";

    private final RenteroActivity activity;
    private final FragmentManager fragmentManager;
    /**
     * Keyed by routeKey, so a link with any query maps to the same target, and a second route
     * under the same key replaces the first.
     */
    private final Map<String, DeepLinkTarget> routes = new HashMap<>();

    public DeepLinkManager(RenteroActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    public static boolean hasState(Bundle savedState) {
        return savedState.containsKey(KEY_ROUTES);
    }

    /**
     * Routes whose fragment is gone are dropped.
     */
    public void saveState(Bundle outState) {
        Bundle saved = new Bundle();
        for (Map.Entry<String, DeepLinkTarget> route : routes.entrySet()) {
            Fragment fragment = route.getValue().fragmentRef.get();
            // putFragment needs a fragment attached to this manager, so a collected or detached
            // fragment is left out and its route is lost on recreation.
            if (fragment != null && fragment.isAdded()) {
                Bundle target = new Bundle();
                fragmentManager.putFragment(target, "fragment", fragment);
                target.putInt("requestCode", route.getValue().requestCode);
                target.putParcelable("data", route.getValue().data);
                saved.putBundle(route.getKey(), target);
            }
        }
        outState.putBundle(KEY_ROUTES, saved);
    }

    public void restoreState(Bundle savedState) {
        // Call this only when hasState(savedState) is true, because the routes bundle is read
        // without a check; the class loader is set so that each target's Parcelable data can be
        // unmarshalled.
        Bundle saved = savedState.getBundle(KEY_ROUTES);
        saved.setClassLoader(activity.getClassLoader());
        for (String key : saved.keySet()) {
            Bundle target = saved.getBundle(key);
            Fragment fragment = fragmentManager.getFragment(target, "fragment");
            // A fragment the manager no longer knows comes back null, and its route is not
            // restored.
            if (fragment != null) {
                routes.put(key, new DeepLinkTarget(fragment, target.getInt("requestCode"),
                        target.getParcelable("data")));
            }
        }
    }

    public DeepLinkTarget findTarget(Uri uri) {
        // A null link finds nothing instead of failing.
        return uri != null ? routes.get(routeKey(uri)) : null;
    }

    /**
     * The result code the returned link carries; a link without one counts as cancelled.
     */
    public static int getRequestCode(Uri uri) {
        try {
            return Integer.parseInt(uri.getQueryParameter(PARAM_CODE));
        } catch (NumberFormatException e) {
            return Activity.RESULT_CANCELED;
        }
    }

    public DeepLinkHandler getHandler() {
        return this;
    }

    /**
     * Reaching the link means the browser flow is done, so it carries RESULT_OK.
     */
    @Override
    public Uri getBrowserDoneUrl() {
        return new Uri.Builder().scheme("mticket").authority("browser").appendPath("done")
                .appendPath(UUID.randomUUID().toString())
                .appendQueryParameter(PARAM_CODE, String.valueOf(Activity.RESULT_OK)).build();
    }

    public void route(Uri uri, Fragment fragment, int requestCode, Parcelable data) {
        routes.put(routeKey(uri), new DeepLinkTarget(fragment, requestCode, data));
    }

    /**
     * Removes the route of the link the intent returned with.
     */
    public void handleIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            // This only removes the route and delivers nothing, so findTarget must run before it
            // for the same link.
            routes.remove(routeKey(intent.getData()));
        }
    }

    private static String routeKey(Uri uri) {
        return uri.buildUpon().clearQuery().fragment(null).build().toString();
    }
}
