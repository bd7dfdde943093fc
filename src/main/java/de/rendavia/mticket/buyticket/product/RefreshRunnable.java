/*
 * Lets refreshPrice be posted or scheduled as a Runnable; it runs on whatever thread executes it.
 */
package de.rendavia.mticket.buyticket.product;

final class RefreshRunnable implements Runnable {
    final ProductFragment outer;
    RefreshRunnable(ProductFragment productFragment) {
        outer = productFragment;
    }

    @Override
    public final void run() {
        outer.refreshPrice();
    }
}
