/*
 * Builds a list dialog from DialogItem objects, so each entry carries its own label and its own
 * action.
 */
package de.rendavia.mticket.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

public final class ListDialogBuilder {

    private ListDialogBuilder() {
    }

    /**
     * A dialog builder listing the items' texts; tapping entry i runs item i.
     */
    public static AlertDialog.Builder build(Context context, final List<? extends DialogItem> items) {
        CharSequence[] texts = new CharSequence[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.get(i).getText();
        }
        return new AlertDialog.Builder(context).setItems(texts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped index is the item's index, as texts were filled in list order; the
                // list is read at tap time, so it must not shrink after build.
                items.get(which).onClick(dialog, which);
            }
        });
    }
}
