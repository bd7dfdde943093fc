package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;
import android.widget.RemoteViews;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.services.JobService;
import de.rendavia.mticket.storage.product.FavoriteColumns;
import de.rendavia.mticket.storage.product.ProductColumns;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * Fills the widgets: table widgetitem gets the active backend's favourites, then the listed
 * products, one row each (type, title, subtitle, object id); every widget of table appwidget shows
 * the rows and opens the app when tapped.
 */
public class AppWidgetUpdateService extends JobService {

    private static final String TAG = AppWidgetUpdateService.class.getSimpleName();
    private static final String EXTRA_FAVORITES_ONLY = "favorites_only";

    public AppWidgetUpdateService() {
        super(TAG);
    }

    static void start(Context context, boolean favoritesOnly) {
        start(context, AppWidgetUpdateService.class, null, new Intent().putExtra(EXTRA_FAVORITES_ONLY, favoritesOnly));
    }

    public static void stop(Context context) {
        stop(AppWidgetUpdateService.class);
    }

    @Override
    protected void run(Intent intent, ResultReceiver receiver) {
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
        db.delete("widgetitem", null, null);
        StringBuilder text = new StringBuilder();
        addItems(db, text, "favorite", "SELECT " + FavoriteColumns.FAVORITE_NAME + ", NULL, "
                + FavoriteColumns.FAVORITE_PRODUCT_ID + " FROM favorite WHERE " + FavoriteColumns.BACKEND_KEY
                + " = ? ORDER BY " + FavoriteColumns.FAVORITE_ORDER, new String[]{BackendManager.getActiveBackend().getBackendId()});
        if (!intent.getBooleanExtra(EXTRA_FAVORITES_ONLY, false)) {
            addItems(db, text, "product", "SELECT " + ProductColumns.TICKET_NAME + ", " + ProductColumns.STARTING_PRICE
                    + " || ' ' || " + ProductColumns.CURRENCY + ", product_id FROM product WHERE "
                    + ProductColumns.VISIBLE + " = 1 AND " + ProductColumns.VISIBLE_IN_PRODUCTLIST + " = 1 ORDER BY "
                    + ProductColumns.SORT_ORDER, null);
        }
        if (isCancelled()) {
            return;
        }
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_products);
        views.setTextViewText(R.id.widget_items, text.toString().trim());
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            views.setOnClickPendingIntent(R.id.widget_products,
                    PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        Cursor cursor = db.rawQuery("SELECT widget_id FROM appwidget", null);
        try {
            while (cursor.moveToNext()) {
                AppWidgetManager.getInstance(this).updateAppWidget(cursor.getInt(0), views);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the rows (title, subtitle, object id) of the query as widget items and lines of text.
     */
    private static void addItems(SQLiteDatabase db, StringBuilder text, String type, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("position", DatabaseUtils.queryNumEntries(db, "widgetitem"));
                values.put("type", type);
                values.put("title", cursor.getString(0));
                values.put("subtitle", cursor.getString(1));
                values.put("object_id", cursor.getLong(2));
                db.insert("widgetitem", null, values);
                text.append(cursor.getString(0)).append(cursor.isNull(1) ? "" : "  " + cursor.getString(1)).append('\n');
            }
        } finally {
            cursor.close();
        }
    }
}
