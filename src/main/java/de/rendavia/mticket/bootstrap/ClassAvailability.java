/*
 * Reports whether a class can be loaded by name, returning false instead of throwing
 * ClassNotFoundException.
 */
package de.rendavia.mticket.bootstrap;

public final class ClassAvailability {
    public static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
