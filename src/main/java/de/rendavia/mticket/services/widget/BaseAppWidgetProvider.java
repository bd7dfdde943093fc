/*
 * Tracks which home-screen widgets exist so that AppWidgetUpdateService knows where to push its
 * views. onUpdate records widget ids in table appwidget and starts a full refresh, and onDeleted
 * removes the ids. init refreshes at start-up only when some widget is recorded. Each subclass
 * supplies the type through its class name.
 */
package de.rendavia.mticket.services.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseHelper;

/**
 * Keeps the app's home-screen widgets in table appwidget (id and the provider's name as type);
 * AppWidgetUpdateService fills them.
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider {

    /**
     * At the library's start the widgets get the current rows.
     */
    public static void init(Context context) {
        // With no recorded widget the job is not started at all, so start-up does no widget work
        // for users without widgets.
        if (DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getReadableDatabase(), "appwidget") > 0) {
            AppWidgetUpdateService.start(context, false);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        for (int widgetId : widgetIds) {
            ContentValues values = new ContentValues();
            values.put("widget_id", widgetId);
            // The runtime class's simple name, such as ProductsAppWidgetProvider, records which
            // subclass owns the widget.
            values.put("type", getClass().getSimpleName());
            // With CONFLICT_REPLACE, a row that clashes with an existing one on a unique key
            // replaces it instead of failing the insert.
            db.insertWithOnConflict("appwidget", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // Starts a refresh with favourites and products right after recording, so a newly placed
        // widget gets content at once.
        AppWidgetUpdateService.start(context, false);
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        for (int widgetId : widgetIds) {
            // Only the table rows go; since the update job reads its targets from this table,
            // deleted widgets get no further updates.
            db.execSQL("DELETE FROM appwidget WHERE widget_id = ?", new Object[]{widgetId});
        }
    }
}
