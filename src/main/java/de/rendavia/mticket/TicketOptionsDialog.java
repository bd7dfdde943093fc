/*
 * Builds an AlertDialog that lists a ticket's parameters. create serializes the ticket with the
 * app's Gson, takes the "parameters" member and writes one "key: value" line per entry, in the
 * order of the JSON object. The dialog shows the ticket name as its title and has a single
 * positive button with no listener, which only closes it.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.util.GsonProvider;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.Map;

/**
 * Shows the options (parameters) of a ticket that has no ticket view, one "name: value" line
 * each. Also answers for the optional drawer and tab-bar providers of the app shell: the app has
 * none, so the shell uses its plain layout.
 */
public class TicketOptionsDialog extends AlertDialog {

    public static final String TAG = TicketOptionsDialog.class.getSimpleName();

    protected TicketOptionsDialog(Context context) {
        super(context);
    }

    public static DrawerHandler getDrawerHandler() {
        return null;
    }

    public static ViewProvider getTabBarHandler() {
        return null;
    }

    public static TicketOptionsDialog create(Context context, Ticket ticket) {
        StringBuilder options = new StringBuilder();
        // A missing member, or one that is not a JSON object, leaves the message empty.
        JsonElement parameters = GsonProvider.getGson().toJsonTree(ticket).getAsJsonObject().get("parameters");
        if (parameters instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> option : ((JsonObject) parameters).entrySet()) {
                // The newline goes before every entry except the first, so the text has no
                // trailing line break.
                if (options.length() > 0) {
                    options.append('\n');
                }
                options.append(option.getKey()).append(": ").append(option.getValue().getAsString());
            }
        }

        TicketOptionsDialog dialog = new TicketOptionsDialog(context);
        dialog.setTitle(ticket.getName());
        dialog.setMessage(options);
        dialog.setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_set), (OnClickListener) null);
        return dialog;
    }
}
