/*
 * Mutable holder of the earliest and latest selectable time in milliseconds, set independently;
 * nothing here checks that min does not exceed max.
 */
package de.rendavia.mticket.model.constraint;

/**
 * Earliest and latest selectable time.
 */
public class DateLimits {

    private long minMillis;
    private long maxMillis;

    public void setMinMillis(long minMillis) {
        this.minMillis = minMillis;
    }

    public void setMaxMillis(long maxMillis) {
        this.maxMillis = maxMillis;
    }
}
