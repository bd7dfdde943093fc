/*
 * A set of outcome callbacks: onComplete and onCancel carry nothing, onError and onMessage carry a
 * string, and the two action methods receive a message action's target.
 */
package de.rendavia.mticket;

/**
 * Outcome callbacks: complete, cancel, or an error or message carrying a string.
 */
public abstract interface ResultCallback {
    public abstract void onComplete();

    public abstract void onCancel();

    public abstract void onError(String paramString);

    public abstract void onMessage(String paramString);

    /**
     * A "web" action of a message: the target opens as an information page.
     */
    public abstract void onWebAction(String target);

    /**
     * A "store" action of a message: the target opens in the app that handles it.
     */
    public abstract void onStoreAction(String target);
}
