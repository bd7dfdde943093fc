/*
 * Server error dialog with a message and its buttons; getButtons returns null when the key is
 * absent.
 */
package de.rendavia.mticket.model.dialog;

import java.util.List;

/**
 * An error dialog sent by the server: {"message", "buttons"}.
 */
public class ErrorDialog {

    private String message;
    private List<ErrorDialogButton> buttons;

    public String getMessage() {
        return message;
    }

    public List<ErrorDialogButton> getButtons() {
        return buttons;
    }
}
