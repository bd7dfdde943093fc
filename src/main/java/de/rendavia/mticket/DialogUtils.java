/*
 * A static helper that returns an unconfigured AlertDialog.Builder for the given context.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * A dialog builder in the theme of the given context.
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
