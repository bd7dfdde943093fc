/*
 * Holds a selectable window as day counts before and after a base time in milliseconds.
 */
package de.rendavia.mticket.model.constraint;

/**
 * Days selectable before and after a base time.
 */
public class DaysRange {

    private int daysInPast;
    private int daysInFuture;
    private long baseTime;

    public void setDaysInPast(int daysInPast) {
        this.daysInPast = daysInPast;
    }

    public void setDaysInFuture(int daysInFuture) {
        this.daysInFuture = daysInFuture;
    }

    /**
     * Only moves the base time; the day counts stay, so the window shifts with it.
     */
    public void updateTime(long baseTime) {
        this.baseTime = baseTime;
    }
}
