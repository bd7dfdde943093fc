/*
 * Implemented by views whose owner calls recycle to make them release what they hold.
 */
package de.rendavia.mticket.view;

/**
 * A view that holds sensors or animations to release when its screen goes.
 */
public interface Recyclable {

    void recycle();
}
