/*
 * Runs each storage class against a fresh Robolectric test database that is seeded with raw SQL,
 * then checks that only the rows matching the asked-for keys or the active backend come back. The
 * HTTP auth, resource, credit, log and event stores are each covered by their own test, and every
 * test opens its own database. The rows helper flattens query results into pipe-joined strings, so
 * a whole table can be compared in one assertEquals. The event test also fixes a call order: the
 * StorageComponent must exist before the queue is fetched, and inserted events reach the table
 * only on flush.
 */
package de.rendavia.mticket.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.logging.EventLogging;
import de.rendavia.mticket.model.credit.CreditTicket;
import de.rendavia.mticket.model.htaccess.HttpAuthEntry;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.model.log.LogLevel;
import de.rendavia.mticket.persistence.credit.CreditDao;
import de.rendavia.mticket.storage.common.HttpAuthStorage;
import de.rendavia.mticket.storage.core.StorageComponent;
import de.rendavia.mticket.storage.event.EventQueue;
import de.rendavia.mticket.storage.event.LogEvent;
import de.rendavia.mticket.storage.resource.ResourceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * The Robolectric application context, used both to build the stores and to find the files
     * directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads every column as a string and joins the columns with "|", so a row (4,
     * 'locationPicker', NULL) becomes "4|locationPicker|null": a SQL NULL shows up as the text
     * null, because StringBuilder appends a null String that way.
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // The separator goes only before the second and later columns, so no row starts
                // with a pipe.
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    @Test
    public void httpAuthEntriesAreFoundByHostAndRealm() throws Exception {
        DatabaseHelper db = TestDatabase.open(context);
        // Each of the three rows differs from the others in host or realm, and only anna's matches
        // both shop and staff, so findEntries must filter on both columns.
        db.getWritableDatabase().execSQL("INSERT INTO htaccess_storage (host, realm, username, password) VALUES"
                + " ('shop', 'staff', 'anna', 'pw1'), ('shop', 'other', 'ben', 'pw2'), ('web', 'staff', 'cem', 'pw3')");
        List<HttpAuthEntry> entries = new HttpAuthStorage(context, db).findEntries("shop", "staff");
        assertEquals(1, entries.size());
        assertEquals("anna pw1", entries.get(0).getUsername() + " " + entries.get(0).getPassword());
        // A realm with no rows gives an empty list, not null.
        assertEquals(0, new HttpAuthStorage(context, db).findEntries("shop", "none").size());
    }

    @Test
    public void aResourceStreamIsOpenedByKey() throws Exception {
        DatabaseHelper db = TestDatabase.open(context);
        // The hash abc is shared by live/logo and other/icon, so a lookup has to go through
        // backend and identifier before it reaches the file named by the hash.
        db.getWritableDatabase().execSQL("INSERT INTO resource (backend, identifier, hash) VALUES"
                + " ('live', 'logo', 'abc'), ('live', 'lost', 'def'), ('other', 'icon', 'abc')");
        // Resource files sit under files/resources and are named by their hash. mkdirs is needed
        // because the directory does not exist in a fresh environment.
        File dir = new File(context.getFilesDir(), "resources");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "abc"));
        writer.write("PNG");
        writer.close();
        ResourceStore store = new ResourceStore(context, db, "live");
        BufferedReader reader = new BufferedReader(new InputStreamReader(store.openStream("logo")));
        assertEquals("PNG", reader.readLine());
        reader.close();
        // Not listed for this backend, or listed but its file is missing.
        assertNull(store.openStream("icon"));
        assertNull(store.openStream("lost"));
    }

    @Test
    public void creditsOfTheActiveBackend() throws Exception {
        DatabaseHelper db = TestDatabase.open(context);
        // Rows for two backends, so a DAO bound to live must return only product 7.
        db.getWritableDatabase().execSQL("INSERT INTO credit (backend, product_id, name, credit_text, desc) VALUES"
                + " ('live', 7, 'Card', '10 EUR', 'Top-up'), ('other', 8, 'Pass', '2 rides', NULL)");
        List<CreditTicket> credits = new ArrayList<>(new CreditDao(context, db, "live").queryAll(null, true, null));
        assertEquals(1, credits.size());
        CreditTicket credit = credits.get(0);
        // Shows the column mapping: product_id to productId, name to title, credit_text to balance
        // and desc to description.
        assertEquals("7 Card 10 EUR Top-up", credit.getProductId() + " " + credit.getTitle() + " "
                + credit.getBalance() + " " + credit.getDescription());
    }

    @Test
    public void logEntriesAndEventsAreQueued() throws Exception {
        DatabaseHelper db = TestDatabase.open(context);
        LogEntry entry = new LogEntry(LogLevel.LEVEL_WARNING, "Found no HtaccessStorageEntries");
        entry.setDetails("host shop");
        new LogReporter(context, db).report(entry);
        SQLiteDatabase sql = db.getWritableDatabase();
        // The row carries backend key live, although the entry was not given one. The level is
        // stored by its enum name, the details go into params, and errorcount and retrydate start
        // at 0.
        assertEquals(Arrays.asList("live|LEVEL_WARNING|Found no HtaccessStorageEntries|host shop|0|0"), rows(sql,
                "SELECT backend_key, message_code, message, params, errorcount, retrydate FROM log_messages"));

        // The library's start sets up the event queue that LocationField logs to.
        new StorageComponent(context, db);
        EventQueue queue = EventLogging.getEventQueue();
        JsonObject args = new JsonObject();
        args.addProperty("productData", "x");
        queue.insert(new LogEvent(4, "locationPicker", args, new JsonPrimitive(true), null));
        // insert only buffers the event, so the table stays empty until flush.
        assertEquals(0, rows(sql, "SELECT * FROM invocation").size());
        queue.flush();
        // The args are stored as JSON text and the JsonPrimitive result as true. The null
        // exception is stored as SQL NULL, which rows prints as null.
        assertEquals(Arrays.asList("4|locationPicker|{\"productData\":\"x\"}|true|null"),
                rows(sql, "SELECT type, method, args, result, exception FROM invocation"));
        // A second flush with nothing new writes no second row, so flush drains what it has
        // written.
        queue.flush();
        assertEquals(1, rows(sql, "SELECT * FROM invocation").size());
    }
}
