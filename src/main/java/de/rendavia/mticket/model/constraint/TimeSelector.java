/*
 * Collects constraint objects in registration order; register only appends, so duplicates and null
 * are kept as given.
 */
package de.rendavia.mticket.model.constraint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the constraints that bound a date selection.
 */
public class TimeSelector {

    private final List<Object> constraints = new ArrayList<>();

    public void register(Object constraint) {
        constraints.add(constraint);
    }
}
