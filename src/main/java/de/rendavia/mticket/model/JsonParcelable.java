/*
 * Base for Gson models that cross a Parcel as one JSON string, read back by JsonCreator.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.util.GsonProvider;

/**
 * A Gson model that crosses a Parcel as its JSON; {@link JsonCreator} reads it back.
 */
public abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        // Returns 0 because the parcel only ever holds a string and never a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toJson(Object) serializes by the runtime class, so subclass fields and the subclass's
        // @JsonAdapter are used.
        dest.writeString(GsonProvider.getGson().toJson(this));
    }
}
