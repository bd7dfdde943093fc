/*
 * Orders backends by ascending sort index; the casts throw ClassCastException for non-Backend
 * values.
 */
package de.rendavia.mticket.backend;

import java.util.Comparator;

final class BackendSortComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        int orderA = ((Backend)a).getSortIndex();
        int orderB = ((Backend)b).getSortIndex();

        // Negative when a sorts first. Equal indices give 0, which Collections.sort leaves in
        // place because it is stable.
        return orderA - orderB;
    }
}
