/*
 * Runnable that moves the cursor of the held EditText to the end of its current text, for example
 * to position 5 for "hello".
 */
package de.rendavia.mticket.util;

import android.widget.EditText;

final class CursorToEndRunnable implements Runnable {

    final EditText input;


    CursorToEndRunnable( EditText input ) {
        this.input = input;
    }


    @Override
    public final void run() {
        input.setSelection( input.getText().length() );
    }
}
