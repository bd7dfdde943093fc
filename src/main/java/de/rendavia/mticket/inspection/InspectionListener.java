/*
 * InspectionMonitor calls these from onReceive, once per listener for each broadcast, with a new
 * InspectionInfo for every start.
 */
package de.rendavia.mticket.inspection;

/**
 * Told while a ticket inspection runs.
 */
public interface InspectionListener {

    void onInspectionStarted(InspectionInfo info);

    void onInspectionFinished();
}
