/*
 * Checks that a newly created test database has schema version 36 and exactly the listed tables,
 * ignoring the two tables that Android and SQLite add themselves. It then runs inserts that would
 * fail with a syntax error or a trigger error if the schema were built wrongly.
 */
package de.rendavia.mticket.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createBuildsEveryTableOfTheSchema() throws Exception {
        SQLiteDatabase db = TestDatabase.open(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(36, db.getVersion());
        List<String> tables = Arrays.asList("semester", "holidays", "category", "product", "favorite",
                "category_product_relation", "ticket", "ticket_meta", "htaccess_storage", "log_messages",
                "resource", "location", "resource_hash", "invocation", "ticketuser", "product_presets", "credit",
                "tconnect_server", "appwidget", "widgetitem", "personal_top_seller", "message", "message_history");
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        // Equal counts plus membership of every name mean the two sets match, since table names
        // are unique and the expected list has no duplicates.
        assertEquals(tables.size(), cursor.getCount());
        while (cursor.moveToNext()) {
            assertTrue(cursor.getString(0), tables.contains(cursor.getString(0)));
        }
        cursor.close();
        // The two quoted keyword columns of message, and the pinned favourite column of the trigger.
        db.execSQL("INSERT INTO message (id, \"from\", \"to\") VALUES ('m', 1, 2)");
        // The product row goes in first, so the favourite insert refers to an existing product id;
        // any failure throws and fails the test.
        db.execSQL("INSERT INTO product (product_id) VALUES (7)");
        db.execSQL("INSERT INTO favorite (favorite_product_id) VALUES (7)");
    }
}
