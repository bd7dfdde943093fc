package de.rendavia.mticket;

/**
 * Interface for callbacks when a purchase has finished
 */
public interface PurchaseListener {
    void onPurchaseFinished();

    /**
     * Counterpart to onPurchaseFinished, for a purchase that ended without completing.
     */
    void onPurchaseInterrupted();
}
