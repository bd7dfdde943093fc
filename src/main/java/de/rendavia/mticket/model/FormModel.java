/*
 * Base for Gson models whose JSON mixes fixed members with server-named form fields. The nested
 * factory, applied through @JsonAdapter on each subclass, reads the whole JSON tree, lets Gson's
 * reflective adapter fill the declared fields, and keeps every remaining member in values. On
 * write it starts from a copy of values and lays the declared fields over it, so unknown members
 * round-trip.
 */
package de.rendavia.mticket.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * A model read from the JSON that a form writes. The form's members are named by the server's
 * field definitions, so the members without a field of their own are kept in {@link #values}
 * and written out again beside the fields. Subclasses carry {@code @JsonAdapter(FormModel.Adapter.class)}.
 */
public abstract class FormModel extends JsonParcelable {

    /**
     * Transient so the reflective delegate neither reads nor writes it; only the adapter below
     * moves it to and from JSON.
     */
    protected transient JsonObject values = new JsonObject();

    public static final class Adapter implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // getDelegateAdapter skips this factory, which yields the plain reflective adapter and
            // avoids the adapter calling itself forever.
            final TypeAdapter<T> fields = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> tree = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    // Copying keeps writing from changing the model's own values; fields are added
                    // afterwards, so a field replaces an extra member of the same name.
                    JsonObject json = ((FormModel) value).values.deepCopy();
                    for (Map.Entry<String, JsonElement> field : fields.toJsonTree(value).getAsJsonObject().entrySet()) {
                        json.add(field.getKey(), field.getValue());
                    }
                    tree.write(out, json);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole member is read into a tree first so it can be given to the
                    // delegate and then searched for leftovers.
                    JsonElement json = tree.read(in);
                    // A JSON null reads as null, which skips the leftover step.
                    T value = fields.fromJsonTree(json);
                    if (value != null) {
                        JsonObject rest = json.getAsJsonObject();
                        // Leftovers are found by writing the freshly read object back and removing
                        // every name that comes out. For example, {"guid": "x", "seat": "12"} read
                        // as a CartProduct leaves values as {"seat": "12"}.
                        for (String name : fields.toJsonTree(value).getAsJsonObject().keySet()) {
                            rest.remove(name);
                        }
                        ((FormModel) value).values = rest;
                    }
                    return value;
                }
            };
        }
    }
}
