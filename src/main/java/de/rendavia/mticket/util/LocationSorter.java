/*
 * Sorts a copy of a station list by straight-line distance in metres from one position, using
 * Android's Location.distanceBetween. A station without coordinates is given the largest double as
 * its distance, so it sorts after every located station.
 */
package de.rendavia.mticket.util;

import android.location.Location;

import de.rendavia.mticket.model.location.BaseLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders stations by their distance from a position.
 */
public final class LocationSorter {

    private LocationSorter() {
    }

    /**
     * @return a new list, nearest first; stations without coordinates last
     */
    public static List<BaseLocation> sortByDistance(List<BaseLocation> locations, final Location position) {
        // Copying leaves the caller's list unchanged. Collections.sort is stable, so equally
        // distant stations, and all stations without coordinates, keep their input order.
        List<BaseLocation> sorted = new ArrayList<>(locations);
        Collections.sort(sorted, new Comparator<BaseLocation>() {
            @Override
            public int compare(BaseLocation a, BaseLocation b) {
                // Ascending order; two stations without coordinates both yield Double.MAX_VALUE
                // and compare as equal.
                return Double.compare(distance(a, position), distance(b, position));
            }
        });
        return sorted;
    }

    private static double distance(BaseLocation location, Location position) {
        // The position is only read past this check, so a null position throws only when a station
        // has coordinates.
        if (!location.hasCoordinates()) {
            return Double.MAX_VALUE;
        }
        // distanceBetween writes the distance into the first element of the array it is given;
        // only that element is read.
        float[] result = new float[1];
        Location.distanceBetween(position.getLatitude(), position.getLongitude(),
                location.getLatitude(), location.getLongitude(), result);
        return result[0];
    }
}
