package de.rendavia.mticket;

/**
 * Outcome callbacks: complete, cancel, or an error or message carrying a string.
 */
public abstract interface ProcessListener {
    public abstract void onComplete();

    public abstract void onCancel();

    public abstract void onError(String paramString);

    public abstract void onMessage(String paramString);
}
