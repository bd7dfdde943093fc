/*
 * Builds a display-ready TicketHeader by merging a ticket's values into the template header's
 * texts. The constructor flattens the ticket's Gson JSON and its parameters object into a
 * name-to-string map and adds formatted validity dates. It then serializes each header area to
 * JSON, rewrites its text with fill and parses the result back. All work happens once in the
 * constructor; getHeader returns the stored result.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.layout.InheritComponent;
import de.rendavia.mticket.model.ticket.Component;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.util.GsonProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The header of a ticket's template with the ticket's values in its texts: "{name}" stands for a
 * member of the ticket's meta data or one of its parameters. An area that inherits ("inherit")
 * gets no element of its own, so the background shows through.
 */
public class TicketHeaderParser {

    private static final String[] AREAS = {"background", "left", "right", "top", "bottom"};

    private final TicketHeader header;

    public TicketHeaderParser(Context context, Ticket ticket, TicketTemplate template) {
        Gson gson = GsonProvider.getGson();
        Map<String, String> values = new HashMap<>();
        // This is the Ticket object re-serialized by Gson, not the stored META string. Only its
        // primitive members enter the map, while nested objects and arrays are skipped.
        JsonObject meta = gson.toJsonTree(ticket).getAsJsonObject();
        putPrimitives(values, meta);
        // Parameters are put after the top-level members, so a parameter with the same name wins.
        // A missing or non-object "parameters" is ignored.
        if (meta.get("parameters") instanceof JsonObject) {
            putPrimitives(values, meta.getAsJsonObject("parameters"));
        }
        DateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
        // The two dates are put last, so they override any validFrom or validUntil that came from
        // the ticket JSON.
        values.put("validFrom", format.format(new Date(ticket.getValidFrom())));
        values.put("validUntil", format.format(new Date(ticket.getValidUntil(context,
                template.getContent().getHeaderSettings().getValidityDays()))));

        TicketHeader given = template.getContent().getHeader();
        // With no header every area is null and the result has no areas. The array order must
        // match AREAS, since index i pairs the two.
        Component[] components = given == null ? new Component[AREAS.length] : new Component[]{given.getBackground(),
                given.getLeft(), given.getRight(), given.getTop(), given.getBottom()};
        JsonObject json = new JsonObject();
        for (int i = 0; i < AREAS.length; i++) {
            if (components[i] != null && !(components[i] instanceof InheritComponent)) {
                JsonObject component = gson.toJsonTree(components[i]).getAsJsonObject();
                // Components without a text member are copied as they are.
                if (component.has("text")) {
                    component.addProperty("text", fill(component.get("text").getAsString(), values));
                }
                json.add(AREAS[i], component);
            }
        }
        header = gson.fromJson(json, TicketHeader.class);
    }

    public TicketHeader getHeader() {
        return header;
    }

    private static void putPrimitives(Map<String, String> values, JsonObject json) {
        for (Map.Entry<String, JsonElement> member : json.entrySet()) {
            if (member.getValue().isJsonPrimitive()) {
                values.put(member.getKey(), member.getValue().getAsString());
            }
        }
    }

    /**
     * Each key's placeholder is replaced at every occurrence. For example, with title mapped to
     * "Week pass", "Ticket: {title}" becomes "Ticket: Week pass". Placeholders with no matching
     * key stay as written.
     */
    private static String fill(String text, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("{" + value.getKey() + "}", value.getValue());
        }
        return text;
    }
}
