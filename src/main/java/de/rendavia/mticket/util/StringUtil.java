/*
 * Thin wrappers over TextUtils.isEmpty, which counts both null and a zero-length sequence as
 * empty.
 */
package de.rendavia.mticket.util;

import android.text.TextUtils;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }
}
