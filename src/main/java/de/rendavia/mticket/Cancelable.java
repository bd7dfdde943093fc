/*
 * A single query, implemented by RequestTask, which answers from its cancelled flag.
 */
package de.rendavia.mticket;

/**
 * Something running that may be cancelled; a request checks it before it delivers its result.
 */
public interface Cancelable {
    boolean isCancelled();
}
