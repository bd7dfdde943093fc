/*
 * Contract for objects that give a TMS reference string and a TMS path string.
 */
package de.rendavia.mticket;

public abstract interface TmsPathReference {
    public abstract String getTMSReference();

    public abstract String getTMSPath();
}
