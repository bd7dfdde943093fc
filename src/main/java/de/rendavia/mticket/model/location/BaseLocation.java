/*
 * Stop or station model, built either from parsed data or from a TmsLocation passed in by a host
 * app. The constructor copies identity fields and, when a geo location exists, its coordinates.
 * Coordinates are boxed Doubles so their absence stays null, and listType lets list parsing name
 * List<BaseLocation> as a Type.
 */
package de.rendavia.mticket.model.location;

import android.location.Location;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.TmsLocation;
import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A stop or station: {"id", "type", "name", "region", "completeName", "lat", "lon"}.
 */
public class BaseLocation extends JsonParcelable {

    public static final Parcelable.Creator<BaseLocation> CREATOR = new JsonCreator<>(BaseLocation.class);

    /**
     * Parameterized type for List<BaseLocation>, needed because List<BaseLocation>.class cannot be
     * written in Java.
     */
    public static Type listType = TypeToken.getParameterized(List.class, BaseLocation.class).getType();

    private String id;
    private int type;
    private String name;
    private String region;
    private String completeName;
    private Double lat;
    private Double lon;

    /**
     * A location as a host app gives it; its name is also its display text.
     */
    public BaseLocation(TmsLocation location) {
        id = location.getTMSIdentifier();
        type = location.getTMSType();
        name = location.getTMSName();
        region = location.getTMSRegion();
        completeName = name;
        Location geo = location.getTMSGeoLocation();
        // Without a geo location, lat and lon stay null, so hasCoordinates() reports false.
        if (geo != null) {
            lat = geo.getLatitude();
            lon = geo.getLongitude();
        }
    }

    public String getText() {
        return completeName;
    }

    public String getIdentifier() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public boolean hasCoordinates() {
        return lat != null && lon != null;
    }

    /**
     * Call only when hasCoordinates() is true: unboxing a null lat throws NullPointerException;
     * the same holds for getLongitude.
     */
    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }
}
