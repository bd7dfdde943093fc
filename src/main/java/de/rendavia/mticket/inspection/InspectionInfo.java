package de.rendavia.mticket.inspection;

/**
 * A ticket inspection that has started.
 */
public class InspectionInfo {
}
