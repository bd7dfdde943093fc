/*
 * Process-wide holder for a single EventQueue. Both accessors synchronize on the class, so a queue
 * set on one thread is seen by readers on any other.
 */
package de.rendavia.mticket.logging;

import de.rendavia.mticket.storage.event.EventQueue;

/**
 * Holds the process-wide event queue, which the library's storage sets up at start.
 */
public final class EventLogging {

    private static EventQueue eventQueue;

    private EventLogging() {
    }

    /**
     * @return the event queue; null before the library's storage has started
     */
    public static synchronized EventQueue getEventQueue() {
        return eventQueue;
    }

    public static synchronized void setEventQueue(EventQueue queue) {
        eventQueue = queue;
    }
}
