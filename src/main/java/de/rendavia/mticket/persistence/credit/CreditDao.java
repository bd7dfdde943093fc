/*
 * Reads the customer's credits for one backend from the credit table and turns each row into a
 * CreditTicket. Each row is copied into a JsonObject under the model's field names and then parsed
 * with the shared Gson, so column and field names must stay in step. Every query is limited to the
 * backend given at construction.
 */
package de.rendavia.mticket.persistence.credit;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonObject;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.storage.common.CursorJson;
import de.rendavia.mticket.util.GsonProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The customer's credits of one backend (table credit).
 */
public class CreditDao {

    private final DatabaseHelper dbHelper;
    private final String backendIdentifier;

    /**
     * The context is not kept.
     */
    public CreditDao(Context context, DatabaseHelper dbHelper, String backendIdentifier) {
        this.dbHelper = dbHelper;
        this.backendIdentifier = backendIdentifier;
    }

    /**
     * @param selection a further condition on the rows, or null
     * @param distinct  whether equal rows are given once
     * @param order     the ORDER BY clause, or null for stored order
     */
    public Collection<CreditTicket> queryAll(String selection, boolean distinct, String order) {
        // Example: selection "a OR b" gives "backend = ? AND (a OR b)". The parentheses keep the
        // caller's OR from escaping the backend filter.
        String where = "backend = ?" + (selection != null ? " AND (" + selection + ")" : "");
        // desc is quoted because it is an SQL keyword. The cursor still names the column desc,
        // which is the name read below.
        Cursor cursor = dbHelper.getReadableDatabase().query(distinct, "credit",
                new String[]{"product_id", "name", "credit_text", "\"desc\""}, where,
                new String[]{backendIdentifier}, null, null, order, null);
        List<CreditTicket> credits = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                JsonObject json = new JsonObject();
                CursorJson.putLong(json, "productId", cursor, "product_id");
                CursorJson.putString(json, "name", cursor, "name");
                CursorJson.putString(json, "creditText", cursor, "credit_text");
                CursorJson.putString(json, "description", cursor, "desc");
                credits.add(GsonProvider.getGson().fromJson(json, CreditTicket.class));
            }
        } finally {
            cursor.close();
        }
        return credits;
    }
}
