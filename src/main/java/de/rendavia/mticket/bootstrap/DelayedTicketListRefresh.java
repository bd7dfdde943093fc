package de.rendavia.mticket.bootstrap;

import de.rendavia.mticket.MessagesListener;

/**
 * Posted 100 ms after a ticket-sync result. Tells every ticket-list listener that messages
 * changed.
 */
final class DelayedTicketListRefresh implements Runnable {
    final ProductSyncResultReceiver owner;

    DelayedTicketListRefresh(ProductSyncResultReceiver owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        for (MessagesListener messagesListener : RenteroLibrary.ticketListListeners) {
            messagesListener.refreshLaunchMessages();
        }
    }
}
