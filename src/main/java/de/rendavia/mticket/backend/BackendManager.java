/*
 * Keeps the known backends in a static map keyed by backend id and chooses the active one.
 * initialize must run before getActiveBackend: it fills the map once from BackendRegistry, then
 * loads the active backend from preferences, falling back to the default id or the first entry.
 * saveActiveBackend only writes the preference. createBackendChooser lists the same map in its
 * order for the user to pick from.
 */
package de.rendavia.mticket.backend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendManager {
    private static final String TAG = BackendManager.class.getSimpleName();

    /**
     * Stays null until loadActiveBackend succeeds. getActiveBackend throws while it is null.
     */
    private static Backend activeBackend;
    private static boolean initialized = false;
    /**
     * Never assigned in this class, so it is null, and the second fallback in loadActiveBackend
     * matches only a null key.
     */
    private static String defaultBackendId;

    /**
     * A LinkedHashMap keeps registry order, so the chooser and the first-entry fallback follow the
     * sorted list. A duplicate id replaces the earlier backend but keeps its original position.
     */
    private static LinkedHashMap<String, Backend> backendMap = new LinkedHashMap<>();

    public static void initialize(Context context) {
        // The map is filled only on the first call. Later calls just reload the active backend if
        // it is still null.
        if (!initialized) {
            List<Backend> apps = BackendRegistry.getBackends();
            for (Backend backend : apps) {
                backendMap.put(backend.getBackendId(), backend);
                Backend.isTestMode();
            }

            initialized = true;
        }

        if (activeBackend == null) {
            loadActiveBackend(context);
        }
    }

    public static AlertDialog createBackendChooser(Context context, String title,
                                                   DialogInterface.OnClickListener listener) {
        final List<Backend> backends = getAllBackends();
        // -1 tells setSingleChoiceItems to check no item, which is the case when the active
        // backend is not in the list.
        int selectedItem = -1;

        CharSequence[] items = new CharSequence[backends.size()];
        for (int index = 0; index < backends.size(); index++) {
            final Backend backend = backends.get(index);
            items[index] = backend.getDisplayName();
            // Backend does not override equals, so this compares identity against the active
            // instance.
            if (backend.equals(activeBackend)) {
                selectedItem = index;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(items, selectedItem, listener);

        return builder.create();
    }

    public static List<Backend> getAllBackends() {
        return new ArrayList<Backend>(backendMap.values());
    }

    public static void loadActiveBackend(Context context) {
        // Tries the stored id first, then the default id, then the first map entry. It throws only
        // when the map is empty.
        String backendName = Prefs.getString(context, MobileShopPrefKey.ACTIVE_BACKEND, defaultBackendId);
        if (backendMap.containsKey(backendName)) {
            activeBackend = backendMap.get(backendName);
        } else if (backendMap.containsKey(defaultBackendId)) {
            activeBackend = backendMap.get(defaultBackendId);
        } else if (backendMap.size() > 0) {
            // The loop takes the first entry in insertion order and stops at once.
            for (Map.Entry<String, Backend> entry : backendMap.entrySet()) {
                activeBackend = entry.getValue();
                break;
            }
        } else {
            throw new RuntimeException("No active backend found. Please check backend configuration.");
        }
    }

    /**
     * Writes the preference only. activeBackend changes when loadActiveBackend runs again.
     */
    public static void saveActiveBackend(Context context, Backend backend) {
        Prefs.putString(context, MobileShopPrefKey.ACTIVE_BACKEND, backend.getBackendId());
    }

    public static Backend getActiveBackend() {
        if (null == activeBackend) {
            throw new IllegalStateException("Backend is not initialized.");
        }
        return activeBackend;
    }

}
