/*
 * Rebuilds the content of the app's home-screen widgets in two phases. First, run empties table
 * widgetitem and refills it through addItems, favourites before products, with each insert
 * numbering its row. Then it reads the rows back in that order and turns each into a RemoteViews
 * row with its own tap intent. Finally it pushes one finished view tree to every widget id
 * recorded in table appwidget. The widget providers in this package record the ids and start the
 * job.
 */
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

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.services.JobService;
import de.rendavia.mticket.storage.product.FavoriteColumns;
import de.rendavia.mticket.storage.product.FavoriteIdColumn;
import de.rendavia.mticket.storage.product.ProductColumns;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * Fills the widgets: table widgetitem gets the active backend's favourites, then the listed
 * products, one row each (type, title, subtitle, object id, a favourite's cart product); every
 * widget of table appwidget shows the rows, each opening its product, and opens the app when tapped.
 */
public class AppWidgetUpdateService extends JobService {

    private static final String TAG = AppWidgetUpdateService.class.getSimpleName();
    /**
     * Extra read by run: when true the product query is skipped, and when absent it counts as
     * false.
     */
    private static final String EXTRA_FAVORITES_ONLY = "favorites_only";

    public AppWidgetUpdateService() {
        super(TAG);
    }

    /**
     * Package-private, so only the widget classes of this package can start the job. No receiver
     * is passed, so nothing is reported back.
     */
    static void start(Context context, boolean favoritesOnly) {
        start(context, AppWidgetUpdateService.class, null, new Intent().putExtra(EXTRA_FAVORITES_ONLY, favoritesOnly));
    }

    public static void stop(Context context) {
        stop(AppWidgetUpdateService.class);
    }

    @Override
    protected void run(Intent intent, ResultReceiver receiver) {
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
        // Every run starts from an empty table, so rows of an earlier run, or of a previously
        // active backend, never mix with the new ones, and positions start again at 0.
        db.delete("widgetitem", null, null);
        // The favourite query selects NULL as its second column so both queries hand addItems the
        // same four columns: title, subtitle, id and data. For a favourite, the data column is its
        // field summary.
        addItems(db, "favorite", "SELECT " + FavoriteColumns.FAVORITE_NAME + ", NULL, " + FavoriteIdColumn.ID + ", "
                + FavoriteColumns.FAVORITE_FIELD_SUMMARY + " FROM favorite WHERE " + FavoriteColumns.BACKEND_KEY
                + " = ? ORDER BY " + FavoriteColumns.FAVORITE_ORDER, new String[]{BackendManager.getActiveBackend().getBackendId()});
        if (!intent.getBooleanExtra(EXTRA_FAVORITES_ONLY, false)) {
            // The subtitle is the starting price and currency joined by a space in SQL, so 2.40
            // and EUR give "2.40 EUR". If either is NULL, SQLite's || makes the whole subtitle
            // NULL and the row shows the title alone. Data is NULL because a product row is opened
            // by its id only.
            addItems(db, "product", "SELECT " + ProductColumns.TICKET_NAME + ", " + ProductColumns.STARTING_PRICE
                    + " || ' ' || " + ProductColumns.CURRENCY + ", product_id, NULL FROM product WHERE "
                    + ProductColumns.VISIBLE + " = 1 AND " + ProductColumns.VISIBLE_IN_PRODUCTLIST + " = 1 ORDER BY "
                    + ProductColumns.SORT_ORDER, null);
        }
        // Checked after the table is refilled but before any widget is touched. A cancelled run
        // therefore leaves the widgets showing their previous views, while widgetitem already
        // holds the new rows.
        if (isCancelled()) {
            return;
        }
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_products);
        // getLaunchIntentForPackage can return null, in which case the widget background simply
        // gets no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            views.setOnClickPendingIntent(R.id.widget_products,
                    PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // Each row opens its product: a favourite with its values, a product with a new form.
        views.removeAllViews(R.id.widget_items);
        // Reading back by position keeps favourites before products, and each group in its own
        // query's order.
        Cursor items = db.rawQuery("SELECT type, title, subtitle, object_id, data FROM widgetitem ORDER BY position", null);
        try {
            while (items.moveToNext()) {
                // Column 0 decides the kind: a favourite is opened with its id and stored data,
                // and any other row with its product id and the string "widget".
                RenteroIntentBuilder product = "favorite".equals(items.getString(0))
                        ? new RenteroIntentBuilder().withFavorite(items.getLong(3), items.getString(4))
                        : new RenteroIntentBuilder().withProductId(items.getLong(3), "widget");
                RemoteViews row = new RemoteViews(getPackageName(), R.layout.widget_products_item);
                // Title and subtitle are separated by two spaces; a NULL subtitle, as for every
                // favourite, shows the title alone.
                row.setTextViewText(R.id.widget_item, items.getString(1) + (items.isNull(2) ? "" : "  " + items.getString(2)));
                // PendingIntent treats intents that differ only in extras as the same, so each row
                // needs its own request code. Each row's code is its cursor position plus 1 (rows
                // 0, 1, 2 get 1, 2, 3), which never clashes with the launch intent's 0.
                // FLAG_UPDATE_CURRENT puts this run's extras into an existing intent.
                row.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getActivity(this, items.getPosition() + 1,
                        product.createIntent(this), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                views.addView(R.id.widget_items, row);
            }
        } finally {
            items.close();
        }
        // The same views object goes to every recorded widget, so all widgets show identical
        // content.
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
     * Adds the rows (title, subtitle, object id, data) of the query as widget items.
     */
    private static void addItems(SQLiteDatabase db, String type, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // The position is the table's current row count, so rows are numbered 0, 1, 2 in
                // insert order across both calls. For example, with three favourites the first
                // product gets 3. This holds because run empties the table first and nothing
                // removes rows in between.
                values.put("position", DatabaseUtils.queryNumEntries(db, "widgetitem"));
                values.put("type", type);
                values.put("title", cursor.getString(0));
                values.put("subtitle", cursor.getString(1));
                values.put("object_id", cursor.getLong(2));
                values.put("data", cursor.getString(3));
                db.insert("widgetitem", null, values);
            }
        } finally {
            cursor.close();
        }
    }
}
