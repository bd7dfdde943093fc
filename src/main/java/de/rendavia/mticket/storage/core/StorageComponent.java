/*
 * Does the storage start-up eagerly on construction and hands EventLogging a new event queue on
 * the same helper.
 */
package de.rendavia.mticket.storage.core;

import android.content.Context;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.logging.EventLogging;
import de.rendavia.mticket.storage.event.EventQueue;

/**
 * The library's storage, started with the library: opens the database (creating or upgrading it)
 * and sets up the event queue on it.
 */
public class StorageComponent {

    public StorageComponent(Context context, DatabaseHelper dbHelper) {
        // The returned database is not kept; the call is made only to open, create or upgrade it
        // now rather than at first use.
        dbHelper.getWritableDatabase();
        EventLogging.setEventQueue(new EventQueue(dbHelper));
    }
}
