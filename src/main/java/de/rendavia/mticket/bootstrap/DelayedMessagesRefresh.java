/*
 * Runnable that calls refreshLaunchMessages on every listener in RenteroLibrary.messagesListeners,
 * on whichever thread runs it.
 */
package de.rendavia.mticket.bootstrap;

import de.rendavia.mticket.MessagesListener;

/**
 * Posted 100 ms after the messages are stored. Tells every messages listener that messages
 * changed.
 */
final class DelayedMessagesRefresh implements Runnable {
    final ProductSyncResultReceiver owner;

    DelayedMessagesRefresh(ProductSyncResultReceiver owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        for (MessagesListener messagesListener : RenteroLibrary.messagesListeners) {
            messagesListener.refreshLaunchMessages();
        }
    }
}
