/*
 * Parcelable.Creator for JsonParcelable models. It reads back the single JSON string that
 * writeToParcel wrote and parses it with the app Gson into the class given at construction, so any
 * @JsonAdapter on that class applies on the way back.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.util.GsonProvider;

import java.lang.reflect.Array;

/**
 * Creator of the {@link JsonParcelable} models: reads the JSON that writeToParcel wrote.
 */
public final class JsonCreator<T> implements Parcelable.Creator<T> {

    private final Class<T> type;

    public JsonCreator(Class<T> type) {
        this.type = type;
    }

    @Override
    public T createFromParcel(Parcel source) {
        // Reads exactly one string, matching the single writeString in
        // JsonParcelable.writeToParcel.
        return GsonProvider.getGson().fromJson(source.readString(), type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int size) {
        // Generic arrays cannot be created with new, so reflection builds one; the cast holds
        // because its component type is the stored class.
        return (T[]) Array.newInstance(type, size);
    }
}
