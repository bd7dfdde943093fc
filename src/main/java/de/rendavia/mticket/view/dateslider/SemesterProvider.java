/*
 * Returns the semester tickets for a semester type given as an int.
 */
package de.rendavia.mticket.view.dateslider;

import de.rendavia.mticket.model.semester.SemesterTicket;

import java.util.List;

/**
 * Source of the semester periods of a semester type; the list is sorted in place.
 */
public interface SemesterProvider {
    List<SemesterTicket> provide(int semesterType);
}
