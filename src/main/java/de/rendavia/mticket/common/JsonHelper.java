/*
 * Null and emptiness checks for Gson trees that also accept a missing (Java null) element, so
 * callers need no separate null test.
 */
package de.rendavia.mticket.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * True for a missing member (null) and for JSON null.
     */
    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static boolean isEmpty(JsonObject object) {
        // An object whose members are all JSON null still counts as non-empty.
        return object == null || object.size() == 0;
    }
}
