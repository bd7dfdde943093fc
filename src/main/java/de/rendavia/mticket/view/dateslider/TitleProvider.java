/*
 * Interface supplying a title string through its single method.
 */
package de.rendavia.mticket.view.dateslider;

public interface TitleProvider {
    String getTitle();
}
