/*
 * Removes all ticket rows of whichever backend is active when run is called.
 */
package de.rendavia.mticket.task.cleanup;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.storage.ticket.TicketColumns;

/**
 * Deletes the active backend's tickets after a logout; their meta rows go with them (cascade).
 */
public class TicketCleanupTask {

    private final DatabaseHelper dbHelper;

    public TicketCleanupTask(Context context, DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void run() {
        // The backend is read at run time, not at construction, so the task follows a backend
        // switch made in between.
        dbHelper.getWritableDatabase().delete("ticket", TicketColumns.BACKEND_KEY.columnName + " = ?",
                new String[]{BackendManager.getActiveBackend().getBackendId()});
    }
}
