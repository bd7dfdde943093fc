/*
 * Drops from a list of field definitions those whose names appear in a filter list; the remaining
 * definitions keep their order.
 */
package de.rendavia.mticket.view;

import de.rendavia.mticket.model.product.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the summary form by a payment's field filter.
 */
public final class FieldFilter {

    private FieldFilter() {
    }

    /**
     * @return the definitions whose names the filter does not list (all of them without a filter)
     */
    public static List<FieldDefinition> apply(List<FieldDefinition> fields, List<String> filter) {
        if (filter == null || filter.isEmpty()) {
            // Without a filter, the input list itself is returned rather than a copy, so changes
            // to the result also change the caller's list.
            return fields;
        }
        List<FieldDefinition> result = new ArrayList<>(fields.size());
        for (FieldDefinition field : fields) {
            // Names are matched with equals, case-sensitively. For example, a filter of "email"
            // removes the definition "email" but keeps "Email".
            if (!filter.contains(field.getName())) {
                result.add(field);
            }
        }
        return result;
    }
}
