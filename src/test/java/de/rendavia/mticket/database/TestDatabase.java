/*
 * Gives each test a fresh database helper. It initializes the backend manager, then uses
 * reflection to reach DatabaseHelper's static instance and the database that SQLiteOpenHelper
 * keeps. It closes that database if it is open, clears the instance and returns a new helper from
 * getInstance. A helper kept from before points at a closed database, so callers must use the
 * returned one.
 */
package de.rendavia.mticket.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.rendavia.mticket.backend.BackendManager;

import java.lang.reflect.Field;

/**
 * Opens the app's database for a test: the active backend first, as at the app's start, and a
 * new DatabaseHelper on the test's application, as in a new process.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static DatabaseHelper open(Context context) throws Exception {
        BackendManager.initialize(context);
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The app never closes its database; the previous test's one is closed here.
        Field database = SQLiteOpenHelper.class.getDeclaredField("mDatabase");
        database.setAccessible(true);
        Object helper = instance.get(null);
        // With no earlier helper, or one that never opened its database, nothing is closed.
        SQLiteDatabase db = helper != null ? (SQLiteDatabase) database.get(helper) : null;
        if (db != null && db.isOpen()) {
            db.close();
        }
        // With the static field cleared, getInstance below finds no cached helper.
        instance.set(null, null);
        return DatabaseHelper.getInstance(context);
    }
}
