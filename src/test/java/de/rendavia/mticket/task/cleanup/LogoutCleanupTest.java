/*
 * Seeds tickets of two backends, catalogue tables and a last-sync preference, then runs
 * TicketServicesStopTask and waits for it to finish. Afterwards it checks that the ticket store
 * has no tickets, that the catalogue tables are empty and that the preference is gone.
 */
package de.rendavia.mticket.task.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.util.TicketServicesStopTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutCleanupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logoutCleanupEmptiesTicketsAndProducts() throws Exception {
        DatabaseHelper dbHelper = TestDatabase.open(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Tickets of two backends, so the cleanup can be seen removing only some of them.
        db.execSQL("INSERT INTO ticket (ticket_id, purchase_id, backend_key, meta) VALUES"
                + " ('1_live', '1', 'live', '{}'), ('2_other', '2', 'other', '{}')");
        db.execSQL("INSERT INTO category (category_id, category_name) VALUES (1, 'Single')");
        db.execSQL("INSERT INTO product (product_id) VALUES (7)");
        db.execSQL("INSERT INTO category_product_relation (product, category) VALUES (7, 1)");
        db.execSQL("INSERT INTO personal_top_seller (backend_key, personal_top_seller_product_id) VALUES ('live', 7)");
        // Set so the cleanup can be seen removing it.
        Prefs.put(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, Long.valueOf(1L));

        // get() blocks until the background work is done, so the assertions see its result.
        new TicketServicesStopTask(context).execute().get();

        assertFalse(new TicketStore(context, dbHelper).hasTickets());
        // The store finds no tickets, yet one of the two rows is still in the table.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ticket"));
        for (String table : new String[]{"product", "category", "category_product_relation", "personal_top_seller"}) {
            // The table name is the failure message, so a failed assertion names the table that
            // was not emptied.
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
        }
        // After removal, the default passed in, null, comes back.
        assertNull(Prefs.getValue(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, null));
    }
}
