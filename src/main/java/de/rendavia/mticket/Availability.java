package de.rendavia.mticket;

/**
 * Interface if an object is available for use or not.
 */
public abstract interface Availability {
    /**
     * Returns true if this object is available, otherwise false.
     */
    boolean isAvailable();
}
