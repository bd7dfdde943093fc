/*
 * Turns an array into a fixed-size list backed by it: writes show in both, and adding or removing
 * throws.
 */
package de.rendavia.mticket.common;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> List<T> toList(T[] array) {
        return Arrays.asList(array);
    }
}
