/*
 * A callback with no arguments, so it carries no messages itself.
 */
package de.rendavia.mticket;

/**
 * Told after the message sync, to filter the messages again and rebind what shows them.
 * Registered with {@code RenteroLibrary.addMessagesListener}.
 */
public interface MessagesListener {
    void refreshLaunchMessages();
}
