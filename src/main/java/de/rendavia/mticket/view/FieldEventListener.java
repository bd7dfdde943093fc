/*
 * Receiver of field events. FormField implements it to turn CHANGED events into change reports.
 */
package de.rendavia.mticket.view;

public interface FieldEventListener {
    void onFieldEvent(FieldEvent event);
}
