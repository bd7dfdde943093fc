/*
 * Stores typed values in one private SharedPreferences file, each under its MobileShopPrefKey's
 * enum name. Reads go through getValue, which takes the raw entry from getAll and casts it to the
 * type of the default. Writes go through put, which picks the editor method by the value's runtime
 * class and applies the change.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.SharedPreferences;

import de.rendavia.android.libesp.MobileShopPrefKey;

/**
 * The shop's one preferences file. A value's type follows the value written or the default given.
 */
public final class Prefs {

    private static final String FILE = "de.rendavia.mticket.preferences";

    private Prefs() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(Context context, MobileShopPrefKey key, T def) {
        // getAll keeps each entry's stored type; a key stored as one type and read as another
        // fails with ClassCastException where the caller uses the result.
        Object value = preferences(context).getAll().get(key.name());
        // Only a missing entry gives the default; e.g. a stored false is returned, not def.
        return value == null ? def : (T) value;
    }

    public static String getString(Context context, MobileShopPrefKey key, String def) {
        return getValue(context, key, def);
    }

    public static Boolean getBoolean(Context context, MobileShopPrefKey key, boolean def) {
        return getValue(context, key, Boolean.valueOf(def));
    }

    public static Integer getInteger(Context context, MobileShopPrefKey key, int def) {
        return getValue(context, key, Integer.valueOf(def));
    }

    public static int getInt(Context context, MobileShopPrefKey key, int def) {
        // getInteger never returns null here, as its default is a non-null boxed int, so unboxing
        // cannot throw.
        return getInteger(context, key, def).intValue();
    }

    public static Long getLong(Context context, MobileShopPrefKey key, long def) {
        return getValue(context, key, Long.valueOf(def));
    }

    /**
     * Writes a String, Boolean, Integer or Long; null removes the key.
     */
    public static void put(Context context, MobileShopPrefKey key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        String name = key.name();
        // null means remove, which lets putString(key, null) delete an entry.
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else {
            // Any other type, e.g. an enum, is stored by its toString and reads back as a String.
            editor.putString(name, value.toString());
        }
        // apply writes to disk in the background; reads in the same process see the new value at
        // once.
        editor.apply();
    }

    public static void putString(Context context, MobileShopPrefKey key, String value) {
        put(context, key, value);
    }

    public static void putBoolean(Context context, MobileShopPrefKey key, Boolean value) {
        put(context, key, value);
    }

    public static void remove(Context context, MobileShopPrefKey key) {
        put(context, key, null);
    }
}
