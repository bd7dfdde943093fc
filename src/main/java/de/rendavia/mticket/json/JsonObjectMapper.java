/*
 * Reflectively fills an existing object from a JSON object. For each member it finds the instance
 * field of that name on the target's class or a superclass, converts the member's value to that
 * field's declared generic type with the app Gson, and writes it in. The target is mutated in
 * place and also returned, so callers can pass a freshly constructed object inline.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.rendavia.mticket.util.GsonProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Copies JSON members onto the fields of the same name, converting each value to the field's
 * type with the app Gson. Members without such a field are skipped.
 */
public final class JsonObjectMapper {

    private JsonObjectMapper() {
    }

    public static <T> T map(JsonObject json, T target) {
        for (Map.Entry<String, JsonElement> member : json.entrySet()) {
            // The lookup uses the target's runtime class, so fields declared by a subclass of the
            // static type are found too.
            Field field = findField(target.getClass(), member.getKey());
            if (field != null) {
                // Needed because model fields are usually private; without it field.set throws
                // IllegalAccessException.
                field.setAccessible(true);
                try {
                    // Passing getGenericType rather than getType keeps type arguments, so a
                    // List<Foo> field gets Foo elements instead of Gson's raw maps; a value Gson
                    // cannot convert throws out of map and leaves earlier fields already set.
                    field.set(target, GsonProvider.getGson().fromJson(member.getValue(), field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new JsonParseException(e);
                }
            }
        }
        return target;
    }

    private static Field findField(Class<?> type, String name) {
        // Walks from the class up through its superclasses; the first match wins, so a subclass
        // field hides a same-named superclass field.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are excluded so a JSON member can never overwrite a class-wide
                // constant of the same name.
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }
}
