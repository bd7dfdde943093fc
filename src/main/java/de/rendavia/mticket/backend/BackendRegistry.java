/*
 * Builds the backend list from the configured array and orders it by a comma-separated id list.
 * Each backend gets a sort index before the list is sorted with BackendSortComparator, and
 * backends missing from the id list keep their relative order after those that appear in it.
 */
package de.rendavia.mticket.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the configured backends in sort order.
 */
public class BackendRegistry {
    private static final String TAG = BackendRegistry.class.getSimpleName();

    public static List<Backend> getBackends() {
        final List<Backend> result = new ArrayList<>();

        // The array contents are copied into a new list, so sorting does not reorder the array
        // itself.
        Collections.addAll(result, de.rentero.mobile.android.BackendRegistry.backends);

        sortBackends(result);

        return result;
    }

    private static void sortBackends(List<Backend> backends) {
        String sortBackendAppIds = "";

        // "".split(",") yields one empty entry, so the array has length 1 and the block below
        // always runs.
        String[] backendSortArray = sortBackendAppIds.split(",");
        if (backendSortArray.length > 0) {
            // trim entries
            for (int i = 0; i < backendSortArray.length; i++) {
                backendSortArray[i] = backendSortArray[i].trim();
            }
            // create sort index list
            for (int i = 0; i < backends.size(); i++) {
                final Backend backend = backends.get(i);
                // Unlisted backends get length + i. With the single empty entry and three
                // backends, this sets 1, 2 and 3, so the stable sort keeps registry order.
                backend.setSortIndex(backendSortArray.length + i); // backend not within sort array;
                String backendId = backend.getBackendId();
                for (int j = 0; j < backendSortArray.length; j++) {
                    // A listed id overrides that with its position j, which places it ahead of
                    // every unlisted backend.
                    if (backendId.equals(backendSortArray[j])) {
                        backend.setSortIndex(j); // set backend position corresponding to position within sort array
                    }
                }
            }
            // sort list
            Collections.sort(backends, new BackendSortComparator());
        }

    }
}
