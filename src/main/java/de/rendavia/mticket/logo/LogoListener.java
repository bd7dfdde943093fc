/*
 * Callback that LogoProvider runs on the main thread after a logo arrives.
 */
package de.rendavia.mticket.logo;

/**
 * Told when a logo has been loaded.
 */
public interface LogoListener {

    void onInvalidated();
}
