/*
 * Wraps one backend file identifier. getKey, getId and getName all return that same value, so they
 * are interchangeable, and all three are null when the JSON lacks it.
 */
package de.rendavia.mticket.model.resource;

import android.os.Parcelable;

import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;

/**
 * A file of the backend (element of the resource list): {"identifier", …}.
 */
public class Resource extends JsonParcelable {

    public static final Parcelable.Creator<Resource> CREATOR = new JsonCreator<>(Resource.class);

    private String identifier;

    public String getKey() {
        return identifier;
    }

    public String getId() {
        return identifier;
    }

    public String getName() {
        return identifier;
    }
}
