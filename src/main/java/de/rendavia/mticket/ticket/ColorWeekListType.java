/*
 * Carries the generic List<ColorWeek> type to Gson, which a plain class literal cannot express.
 */
package de.rendavia.mticket.ticket;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.model.ticket.ColorWeek;

import java.util.List;

/**
 * The type of the week-colour file's JSON.
 */
final class ColorWeekListType extends TypeToken<List<ColorWeek>> {

    ColorWeekListType(RenteroTicketActivity activity) {
    }
}
