/*
 * Checks how TicketStore stores tickets per backend and splits them by server time rather than
 * device time. It also checks that template and signature data are read once a download has
 * written them, and that TicketStore.fromCursor reads a row of the old ticket_meta table. Tickets
 * are built through the app's Gson instance and stored with replaceList. They are then read back
 * by ids of the form purchaseId_backend, such as 1_live.
 */
package de.rendavia.mticket.storage.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketData;
import de.rendavia.mticket.util.GsonProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TicketStoreTest {

    /**
     * 24 × 3600 × 1000 = 86,400,000 milliseconds. The L makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a Ticket from single-quoted JSON with the fields purchaseId, backendKey, validFrom,
     * validUntil and anonymous. The guest flag goes into anonymous.
     */
    static Ticket ticket(String purchaseId, String backend, long from, long until, boolean guest) {
        return GsonProvider.getGson().fromJson("{'purchaseId':'" + purchaseId + "','backendKey':'" + backend
                + "','validFrom':" + from + ",'validUntil':" + until + ",'anonymous':" + guest + "}", Ticket.class);
    }

    /**
     * Keeps list order, so the assertions check the order of the tickets too.
     */
    private static List<String> ids(List<Ticket> tickets) {
        String[] ids = new String[tickets.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tickets.get(i).getPurchaseId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void boughtTicketsSplitIntoValidAndExpiredAtServerTime() throws Exception {
        DatabaseHelper db = TestDatabase.open(context);
        long device = System.currentTimeMillis();
        // The server is ten days ahead of the device.
        ServerClock.update(context, device + 10 * DAY);
        long server = ServerClock.getCurrentTimeMillis(context);
        // As PurchaseBaseFragment stores the tickets of a buy answer.
        new TicketStore(context, db, "live").replaceList(Arrays.asList(
                ticket("1", "live", server - DAY, server + DAY, true),
                ticket("2", "live", device - DAY, device + DAY, false),
                ticket("3", "live", server + DAY, server + 2 * DAY, false)));
        // Replacing the list for other leaves the live tickets in place, so replaceList only
        // touches its own backend.
        new TicketStore(context, db, "other").replaceList(Arrays.asList(ticket("4", "other", 0, server + DAY, true)));

        // This store sees tickets 1 to 3 but never ticket 4 of other, although ticket 4 is valid
        // at server time.
        TicketStore store = new TicketStore(context, db);
        assertTrue(store.hasTickets());
        assertEquals(Arrays.asList("1", "3"), ids(store.getValidTickets()));
        assertEquals(Arrays.asList("2"), ids(store.getExpiredTickets()));
        // A ticket stored with anonymous true is visible for guests, and one stored with false is
        // not.
        assertTrue(store.getTicket("1_live").isVisibleForGuest());
        assertFalse(store.getTicket("2_live").isVisibleForGuest());
        // An unknown id gives null.
        assertNull(store.getTicket("5_live"));

        // Not downloaded yet: no data. Then the download writes template and signature parts.
        assertNull(store.getTicket("1_live").getData());
        assertNull(store.getTicketData("1_live", "live"));
        // The template is JSON text in its own column, and the meta signature, template signature
        // and certificate each have their own column.
        db.getWritableDatabase().execSQL("UPDATE ticket SET template = ?, meta_signature = 'h',"
                + " template_signature = 'e', certificate = 'g' WHERE ticket_id = '1_live'",
                new Object[]{"{'purchaseId':'1','content':{'type':'vdv'}}"});
        TicketData data = store.getTicketData("1_live", "live");
        assertEquals("vdv", data.getTemplate().getContent().getType());
        assertEquals("h e g", data.getMetaSignature() + " " + data.getTemplateSignature() + " " + data.getCertificate());
        assertEquals("vdv", store.getTicket("1_live").getData().getTemplate().getContent().getType());
        // The id exists, but asked for with another backend it gives null.
        assertNull(store.getTicketData("1_live", "other"));
    }

    @Test
    public void aRowOfTheOldMetaTableIsReadAsTicket() throws Exception {
        SQLiteDatabase db = TestDatabase.open(context).getWritableDatabase();
        // A ticket row with the same id and backend is inserted before the meta row.
        db.execSQL("INSERT INTO ticket (ticket_id, purchase_id, backend_key) VALUES ('1_live', '1', 'live')");
        db.execSQL("INSERT INTO ticket_meta (meta_id, purchase_id, backend_key, title, anonymous, validity_begin,"
                + " validity_end, has_template, parameters) VALUES ('1_live', '1', 'live', 'Day', 1, 1000, 2000, 0,"
                + " '{\"zone\":\"100\"}')");
        Cursor cursor = db.query("ticket_meta", null, null, null, null, null, null);
        cursor.moveToFirst();
        // fromCursor maps the columns this way: meta_id to id, validity_begin and validity_end to
        // the validity period, and anonymous 1 to guest visibility. has_template 0 means no ticket
        // view, and the non-empty parameters give hasOptions.
        Ticket ticket = TicketStore.fromCursor(cursor);
        cursor.close();
        assertEquals("1_live", ticket.getId());
        assertEquals("Day", ticket.getTitle());
        assertEquals(1000 + " " + 2000, ticket.getValidFrom() + " " + ticket.getValidUntil());
        assertTrue(ticket.isVisibleForGuest());
        assertFalse(ticket.hasTicketView());
        assertTrue(ticket.hasOptions());
    }
}
