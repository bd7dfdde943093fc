/*
 * Builds a GET to a given station URL with the position added as query parameters, and parses the
 * answer with BaseLocation's list type.
 */
package de.rendavia.mticket.request.location;

import android.content.Context;
import android.location.Location;

import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.Request;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * The stations near a position, from a field's "geo_url" (given "lat" and "lon").
 */
public class LocationRequest extends Request<List<BaseLocation>> {

    /**
     * Private, so instances come only from create(), which appends the position to the URL.
     */
    private LocationRequest(Context context, URL url) {
        super(context, url, null, BaseLocation.listType, false);
    }

    public static LocationRequest create(Context context, String url, Location location)
            throws MalformedURLException {
        String query = (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude();
        // A malformed result makes create() throw MalformedURLException instead of building a
        // request.
        return new LocationRequest(context, new URL(url + query));
    }
}
