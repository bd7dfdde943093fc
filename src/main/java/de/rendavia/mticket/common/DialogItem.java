/*
 * Pairs a fixed label with a click action so that ListDialogBuilder can list the items and pass
 * taps on to them.
 */
package de.rendavia.mticket.common;

import android.content.DialogInterface;

/**
 * One entry of a {@link ListDialogBuilder} list: its label and what a tap on it does.
 */
public abstract class DialogItem implements DialogInterface.OnClickListener {

    private final CharSequence text;

    public DialogItem(CharSequence text) {
        this.text = text;
    }

    public final CharSequence getText() {
        return text;
    }
}
