/*
 * Formats with String.format, which uses the default locale.
 */
package de.rendavia.mticket.common;

public final class StringFormatter {

    private StringFormatter() {
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
