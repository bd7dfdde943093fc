/*
 * Reports a product sync finishing, or failing with an error code.
 */
package de.rendavia.mticket;

public interface ProductSyncListener {
    void onProductSyncFinished();

    void onProductSyncFailed(int errorCode);
}
