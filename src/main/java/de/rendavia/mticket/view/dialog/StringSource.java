/*
 * Supplies the value that a LinkedField writes into the JSON payload.
 */
package de.rendavia.mticket.view.dialog;

public interface StringSource
{
    String getLinkedValue();
}
