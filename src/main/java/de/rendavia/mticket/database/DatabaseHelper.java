/*
 * Keeps the app's SQLite schema: one process-wide SQLiteOpenHelper builds every table and trigger
 * on a fresh install and carries older databases forward one schema version at a time. onCreate
 * assembles the current schema from the private create helpers, and onUpgrade reuses those same
 * helpers, so a fresh database and a migrated one end up with matching table definitions.
 * onUpgrade first runs a check for old favorite tables and then a fall-through switch in which
 * each case applies one version's changes. Downgrades, and old versions that have no case, drop
 * every table and rebuild from onCreate. Foreign-key enforcement is switched in onConfigure and
 * onOpen, and a static flag tells callers through isMigrating that a migration has run.
 */
package de.rendavia.mticket.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import de.rendavia.android.libesp.MobileShopPrefKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.json.DateSerializer;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.storage.LogMessageColumns;
import de.rendavia.mticket.storage.LogReporter;
import de.rendavia.mticket.storage.common.HolidayColumns;
import de.rendavia.mticket.storage.common.HtaccessColumns;
import de.rendavia.mticket.storage.common.HttpAuthStorage;
import de.rendavia.mticket.storage.common.MessageColumns;
import de.rendavia.mticket.storage.common.MessageHistoryColumns;
import de.rendavia.mticket.storage.common.SemesterColumns;
import de.rendavia.mticket.storage.product.FavoriteColumns;
import de.rendavia.mticket.storage.product.FavoriteIdColumn;
import de.rendavia.mticket.task.manifest.ManifestCleanupTask;
import de.rendavia.mticket.storage.product.PersonalTopSellerColumns;
import de.rendavia.mticket.storage.product.PresetColumns;
import de.rendavia.mticket.storage.product.ProductColumns;
import de.rendavia.mticket.storage.ticket.TicketColumns;
import de.rendavia.mticket.storage.ticket.TicketMetaColumns;
import de.rendavia.mticket.storage.ticket.TicketStore;
import de.rendavia.mticket.storage.ticket.TicketTemplateColumns;
import de.rendavia.mticket.storage.ticket.TicketTemplateStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Callers obtain the helper through getInstance only, and its close() does nothing, so one
 * SQLiteDatabase connection is shared by every caller for the life of the process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion. Example: a database at 33 runs cases 33, 34 and 35 and then reaches the break.
     * The next schema step needs a case labelled 35's successor, and the break has to move to the
     * end of that new case.
     */
    private static final int DATABASE_VERSION = 36;
    private static final String DATABASE_NAME = "mTicket.db";

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Application context saved by getInstance and used for the Prefs.remove calls inside
     * onUpgrade. The constructor is private, so no database can be opened before this has been
     * set.
     */
    private static Context context = null;
    private static DatabaseHelper instance = null;
    /**
     * Set to true at the start of onUpgrade and onDowngrade. No code in this class sets it back,
     * so once a migration has run in this process, isMigrating keeps returning true.
     */
    private static boolean migrating = false;

    /**
     * Private, so instances come only from getInstance.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Get the application-wide instance of this class, created on first use with the application context.
     *
     * @param context a context whose application context is used
     * @return a singleton of DatabaseHelper
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // The method is static synchronized, so two threads that call it at the same time cannot
        // both see null and create two helpers. Using the application context keeps the singleton
        // from holding on to an Activity.
        if (DatabaseHelper.instance == null) {
            DatabaseHelper.context = context.getApplicationContext();
            DatabaseHelper.instance = new DatabaseHelper(context.getApplicationContext());
        }
        return DatabaseHelper.instance;
    }

    @Override
    @SuppressLint("NewApi")
    public void onOpen(SQLiteDatabase db) {
        // onOpen runs after onCreate, onUpgrade or onDowngrade have finished, so anything switched
        // on here applies to normal use and not to the migration itself.
        super.onOpen(db);

        db.needUpgrade(DatabaseHelper.DATABASE_VERSION);

        // This is the fallback for lower devices before API 16, the API-16 way is
        // implemented in #onConfigure, see below.
        if (!db.isReadOnly()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
            else {
                db.setForeignKeyConstraintsEnabled(true);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        // Handle database downgrades by disabling foreign_key-references.
        if (db.getVersion() > DatabaseHelper.DATABASE_VERSION) {
            db.setForeignKeyConstraintsEnabled(false);
        }
        else {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSQL;
        String columns;
        StringBuilder sb;

        // Semester rows keep their begin and end as INTEGER columns, and semester_id, being
        // INTEGER PRIMARY KEY, is an alias for the rowid.
        columns = SemesterColumns.SEMESTER_TYPE.columnName + " INTEGER, ";
        columns += SemesterColumns.NAME.columnName + " VARCHAR(255), ";
        columns += SemesterColumns.BEGIN.columnName + " INTEGER, ";
        columns += SemesterColumns.END.columnName + " INTEGER);";
        createSQL = "CREATE TABLE semester( semester_id INTEGER PRIMARY KEY, " + columns;
        db.execSQL(createSQL);

        // The holidays table has a single TEXT payload column next to its key.
        columns = HolidayColumns.HOLIDAYS.columnName + " TEXT);";
        createSQL = "CREATE TABLE holidays( holidays_id INTEGER PRIMARY KEY, " + columns;
        db.execSQL(createSQL);

        // The parent, level and depth columns are declared here for fresh installs. Case 29 of
        // onUpgrade adds them without a type, so on migrated databases the same columns have no
        // declared affinity.
        createSQL = "CREATE TABLE category(category_id INTEGER PRIMARY KEY, ";
        createSQL += "category_name TEXT, ";
        createSQL += "category_sort INTEGER, ";
        createSQL += "category_parent INTEGER, ";
        createSQL += "category_level INTEGER, ";
        createSQL += "category_depth INTEGER" + ")";
        db.execSQL(createSQL);

        // This guard aborts a category delete while any category_product_relation row still points
        // at that category. It works together with the relation delete trigger further down, which
        // removes a category only after its last relation is gone, so that delete passes this
        // check.
        sb = new StringBuilder()
                .append("CREATE TRIGGER fk_check_category_product_relation ")
                .append("BEFORE DELETE ON category ")
                .append("FOR EACH ROW BEGIN ")
                .append("SELECT RAISE(ABORT, 'Foreign Key Violation') WHERE ")
                .append("(SELECT category").append(" FROM category_product_relation WHERE ")
                .append("category = OLD.category_id) IS NOT NULL; ")
                .append("END;");
        createSQL = sb.toString();
        db.execSQL(createSQL);

        // product table creation, and its foreign_key-helpers (trigger):
        createProductTable(db);

        // favorite table creation, and its foreign_key-helpers (trigger):
        createFavoriteTable(db);

        sb = new StringBuilder()
                .append("CREATE TABLE category_product_relation( ")
                .append("category_product_relation_id INTEGER PRIMARY KEY, ")
                .append("product INTEGER NOT NULL, ")
                .append("category INTEGER NOT NULL, ")
                .append("level INTEGER, ")
                .append(" FOREIGN KEY(")
                .append("product")
                .append(") REFERENCES ")
                .append("product")
                .append("(")
                .append("product_id")
                .append("), ")
                .append(" FOREIGN KEY(")
                .append("category")
                .append(") REFERENCES ")
                .append("category")
                .append("(")
                .append("category_id")
                .append(")")
                .append(");");
        createSQL = sb.toString();
        db.execSQL(createSQL);

        // Before each insert into the relation table, this looks up the new row's product in
        // product. If the product is missing, the subquery yields NULL and the insert aborts with
        // 'Foreign Key Violation'. Example: inserting product 7 while no product_id 7 exists
        // fails, and nothing is written.
        sb = new StringBuilder()
                .append("CREATE TRIGGER fk_insert_category_product_relation_product ")
                .append("BEFORE INSERT ON category_product_relation ")
                .append("FOR EACH ROW BEGIN SELECT CASE WHEN ")
                .append("((SELECT product_id FROM product WHERE ")
                .append("product_id = new.product")
                .append(") IS NULL)")
                .append("THEN RAISE (ABORT, 'Foreign Key Violation') END; END;");
        createSQL = sb.toString();
        db.execSQL(createSQL);

        // Same check as above, but against category: a relation row can be inserted only when its
        // category_id already exists.
        sb = new StringBuilder()
                .append("CREATE TRIGGER fk_insert_category_product_relation_category ")
                .append("BEFORE INSERT ON category_product_relation ")
                .append("FOR EACH ROW BEGIN SELECT CASE WHEN ")
                .append("((SELECT category_id FROM category WHERE ")
                .append("category_id = new.category")
                .append(") IS NULL)")
                .append("THEN RAISE (ABORT, 'Foreign Key Violation') END; END;");
        createSQL = sb.toString();
        db.execSQL(createSQL);

        // Deletes a category once its last product relation has been removed:
        sb = new StringBuilder()
                .append("CREATE TRIGGER fk_delete_category ")
                .append("AFTER DELETE ON category_product_relation ")
                .append("FOR EACH ROW WHEN ")
                .append("((SELECT category FROM category_product_relation WHERE ")
                .append("category = OLD.category) IS NULL) ")
                .append("BEGIN DELETE FROM category WHERE ")
                .append("category_id = OLD.category; ")
                .append("END;");
        // The WHEN clause makes the trigger fire only when no relation row for OLD.category is
        // left. Deleting one of three relations of category 5 therefore keeps the category, and
        // deleting the third one removes it.
        createSQL = sb.toString();
        db.execSQL(createSQL);

        // ticket table
        createTicketTable(db);

        // ticket_meta table
        createTicketMetaTable(db);

        // htaccess_storage table
        createHtaccessStorageTable(db);

        // log_messages table
        createLogMessagesTable(db);

        // resource table creation
        db.execSQL("CREATE TABLE resource (backend TEXT, identifier TEXT, hash TEXT, mimetype TEXT, size INTEGER, url " +
                "TEXT, UNIQUE (backend, identifier))");

        // location table
        db.execSQL("CREATE TABLE location (id TEXT PRIMARY KEY, type INTEGER, name TEXT, region TEXT, complete_name" +
                " TEXT, lat REAL, lon REAL, time INTEGER, backend TEXT);");

        // resource_hash table
        db.execSQL("CREATE TABLE resource_hash (backend TEXT PRIMARY KEY, hash TEXT)");

        // invocation log table
        db.execSQL("CREATE TABLE invocation (_ID INTEGER PRIMARY KEY, time INTEGER, type INTEGER, kind INTEGER, " +
                "method TEXT, args TEXT, result TEXT, exception TEXT)");

        // ticketuser ("Fahrgast") table
        db.execSQL("CREATE TABLE ticketuser (_ID INTEGER PRIMARY KEY AUTOINCREMENT, backend_key TEXT, first_name " +
                "TEXT, last_name TEXT, birthday INTEGER, icon BLOB, data TEXT)");

        // product presets
        createProductPresetsTable(db);

        // credit
        db.execSQL("CREATE TABLE credit (_ID INTEGER PRIMARY KEY, backend TEXT, product_id INTEGER, name TEXT, " +
                "credit_text TEXT, " +
                "desc TEXT)");

        // tconnect authentication servers
        db.execSQL("CREATE TABLE tconnect_server (_ID int PRIMARY KEY, backend, server_id, label, auth_uri, " +
                "done_uri, request_code_param, request_error_param, request_error_desc_param, logo_ident, UNIQUE " +
                "(backend, server_id))");

        // Widget, top-seller and message tables come last. Each of them is also created by a
        // single case of onUpgrade through the same helper, so both paths give the same
        // definitions.
        createWidgetTables(db);

        createPersonalTopSellerTable(db);

        createMessageTable(db);
        createMessageHistoryTable(db);
    }

    /**
     * Synchronized on the singleton, so the lazy opening inside SQLiteOpenHelper, together with
     * any onCreate or onUpgrade it triggers, runs on one thread at a time.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Calls to close() are ignored, so the one open database stays usable for every holder of the
     * singleton, even after some caller closes it.
     */
    @Override
    public synchronized void close() {
        // Do not close
    }

    /**
     * Update the schema of tables in the existing database to the requested version, recreating all tables for
     * unsupported old versions.
     *
     * @param db         the database
     * @param oldVersion old version
     * @param newVersion new version (usually the same as {@link #DATABASE_VERSION})
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String querySQL;
        List<String> columns;
        StringBuilder sb;

        // The flag is set before any schema work, so it is already true if a later step throws.
        migrating = true;

        // SQLiteOpenHelper normally routes downgrades to onDowngrade itself. This branch sends a
        // direct call with a lower newVersion to the same drop-and-rebuild path.
        if (oldVersion > newVersion) {
            onDowngrade(db, oldVersion, newVersion);
        }
        else {

            // This block runs before the switch for every old version up to 17, and the switch
            // then continues from oldVersion. Example: a version-10 database is checked here first
            // and then runs cases 10 to 35. The block only rebuilds favorite if that table still
            // declares a foreign key from its product id column to product.product_id.
            if (oldVersion <= 17) {
                // Rebuild the favorite table if it still has a foreign key to the product table.

                columns = DatabaseHelper.getColumnNames(db, "favorite");
                Cursor cursor = db.rawQuery("PRAGMA foreign_key_list(favorite);", null);
                boolean foreignKeyToProductTableFound = false;
                while (cursor.moveToNext()) {
                    String table = cursor.getString(cursor.getColumnIndex("table"));
                    String from = cursor.getString(cursor.getColumnIndex("from"));
                    String to = cursor.getString(cursor.getColumnIndex("to"));
                    if ("product".equals(table)) {
                        if ("favorite_product_id".equals(from) && "product_id".equals(to)) {
                            foreignKeyToProductTableFound = true;
                        }
                    }
                }
                cursor.close();

                // The INSERT ... SELECT below reads the summary, order and backend-key columns
                // from the renamed table, so they are added first when absent. A missing column
                // would make the copy fail. Each helper checks for its column first, so repeating
                // it later in case 4, 7 or 10 adds nothing twice.
                if (foreignKeyToProductTableFound) {
                    if (!columns.contains(FavoriteColumns.FAVORITE_FIELD_SUMMARY.columnName)) addFavoriteFieldSummaryColumn(db);
                    if (!columns.contains(FavoriteColumns.FAVORITE_ORDER.columnName)) addFavoriteOrderColumn(db);
                    if (!columns.contains(FavoriteColumns.BACKEND_KEY.columnName)) addFavoriteBackendKeyColumn(db);

                    // Renaming keeps the table's triggers attached to favorite_temp, so the old
                    // insert trigger is dropped before createFavoriteTable sets up the new table
                    // and its own insert trigger.
                    db.execSQL("ALTER TABLE favorite RENAME TO favorite_temp");
                    db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");
                    createFavoriteTable(db);
                    // The copy lists only the columns that existed in the old table. PRODUCT_REF
                    // and PRODUCT_PATH, which createFavoriteTable adds, stay NULL in every copied
                    // row.
                    querySQL = "INSERT INTO favorite (" + FavoriteColumns.FAVORITE_ID +
                            ", " + FavoriteColumns.BACKEND_KEY +
                            ", " + FavoriteColumns.FAVORITE_ORDER +
                            ", " + FavoriteColumns.FAVORITE_NAME +
                            ", " + FavoriteColumns.FAVORITE_PRODUCT_ID +
                            ", " + FavoriteColumns.FAVORITE_FIELD_VALUES +
                            ", " + FavoriteColumns.FAVORITE_FIELD_SUMMARY +
                            ")" +
                            " SELECT " + FavoriteColumns.FAVORITE_ID +
                            ", " + FavoriteColumns.BACKEND_KEY +
                            ", " + FavoriteColumns.FAVORITE_ORDER +
                            ", " + FavoriteColumns.FAVORITE_NAME +
                            ", " + FavoriteColumns.FAVORITE_PRODUCT_ID +
                            ", " + FavoriteColumns.FAVORITE_FIELD_VALUES +
                            ", " + FavoriteColumns.FAVORITE_FIELD_SUMMARY +
                            " FROM favorite_temp";
                    db.execSQL(querySQL);

                    db.execSQL("DROP TABLE favorite_temp");
                }
            }

            // Cases fall through, so that every step from the old version on is applied in order.
            switch (oldVersion) {
                // Case 4 recreates product through createProductTable, which already has every
                // current product column. The later product cases (8, 17, 18, 19, 21, 23, 30, 33,
                // 35) therefore find their columns present and skip those ALTERs. The column
                // checks are what let this fall-through run without "duplicate column" errors.
                case 4:
                    addFavoriteFieldSummaryColumn(db);
                    db.execSQL("DROP TRIGGER IF EXISTS fk_delete_favorite_by_product_id");
                    // The rows are deleted before the table is dropped. The table itself is then
                    // recreated empty.
                    db.execSQL("DELETE FROM product");
                    db.execSQL("DROP TABLE IF EXISTS product");
                    createProductTable(db);

                case 5:
                    db.execSQL("DROP TRIGGER IF EXISTS fk_delete_favorite_by_product_id");

                // These two ticket columns are added without a column check, so this step assumes
                // the ticket table does not have them yet.
                case 6:
                    db.execSQL("ALTER TABLE ticket ADD COLUMN " + TicketMetaColumns.AZTEC_CONTENT.columnName + " TEXT;");
                    db.execSQL("ALTER TABLE ticket ADD COLUMN " + TicketMetaColumns.PARAMETERS.columnName + " TEXT;");

                case 7:
                    addFavoriteOrderColumn(db);

                case 8:
                    // The product columns are read before the rows are cleared. They drive the
                    // checks below, and the DELETE does not change them.
                    columns = DatabaseHelper.getColumnNames(db, "product");
                    db.execSQL("DELETE FROM product");
                    // Removing LAST_MANIFEST_SYNC goes together with emptying product, and the
                    // same pair recurs in later cases whenever the product schema changes.
                    Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);

                    // The builder holds only the shared "ALTER TABLE product ADD COLUMN " prefix.
                    // Each statement appends a column name to a copy made by toString().
                    sb = new StringBuilder();
                    sb.append("ALTER TABLE product ADD COLUMN ");
                    if (!columns.contains(ProductColumns.IS_UNSALEABLE.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.IS_UNSALEABLE.columnName + " INTEGER;");
                    }
                    if (!columns.contains(ProductColumns.INSTANTLY_VALIDITY_HINT.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.INSTANTLY_VALIDITY_HINT.columnName + " TEXT;");
                    }

                    // The htaccess and log tables are created here for databases coming from
                    // version 8 or earlier. A fresh install gets them from onCreate instead.
                    createHtaccessStorageTable(db);
                    createLogMessagesTable(db);

                    // The two display columns go onto the ticket table without a check. The ticket
                    // schema is rebuilt later by migrateTicketTables in case 14.
                    sb = new StringBuilder();
                    sb.append("ALTER TABLE ticket ADD COLUMN ");
                    db.execSQL(sb.toString() + TicketMetaColumns.DISPLAY_VALID_END.columnName + " INTEGER;");
                    db.execSQL(sb.toString() + TicketMetaColumns.DISPLAY_TICKET_TEMPLATE_END.columnName + " TEXT;");

                case 9:
                    // Each column is checked separately. A database that came through case 8
                    // already has both from createLogMessagesTable, so both ALTERs are skipped.
                    // One that starts at 9 gets both added.
                    columns = DatabaseHelper.getColumnNames(db, "log_messages");
                    sb = new StringBuilder();
                    sb.append("ALTER TABLE log_messages ADD COLUMN ");
                    if (!columns.contains(LogMessageColumns.ERRORCOUNT.columnName)) {
                        db.execSQL(sb.toString() + LogMessageColumns.ERRORCOUNT.columnName + " INTEGER;");
                    }
                    if (!columns.contains(LogMessageColumns.RETRYDATE.columnName)) {
                        db.execSQL(sb.toString() + LogMessageColumns.RETRYDATE.columnName + " INTEGER;");
                    }

                case 10:
                    // Besides adding the column, the helper fills it with the active backend id
                    // for every favorite whose key is NULL.
                    addFavoriteBackendKeyColumn(db);

                    // The three ticket columns are checked one by one, so a table that already has
                    // some of them gets only the missing ones.
                    columns = DatabaseHelper.getColumnNames(db, "ticket");
                    sb = new StringBuilder()
                            .append("ALTER TABLE ticket ADD COLUMN ");
                    if (!columns.contains(TicketMetaColumns.BACKEND_KEY.columnName))
                        db.execSQL(sb.toString() + TicketMetaColumns.BACKEND_KEY.columnName + " TEXT;");
                    if (!columns.contains(TicketMetaColumns.ANONYMOUS.columnName))
                        db.execSQL(sb.toString() + TicketMetaColumns.ANONYMOUS.columnName + " INTEGER;");
                    if (!columns.contains(TicketMetaColumns.CUSTOMER_CODE.columnName))
                        db.execSQL(sb.toString() + TicketMetaColumns.CUSTOMER_CODE.columnName + " TEXT;");

                case 11:
                    columns = DatabaseHelper.getColumnNames(db, "log_messages");
                    sb = new StringBuilder()
                            .append("ALTER TABLE log_messages ADD COLUMN ");
                    if (!columns.contains(LogMessageColumns.BACKEND_KEY.columnName))
                        db.execSQL(sb.toString() + LogMessageColumns.BACKEND_KEY.columnName + " TEXT;");

                    // Assign existing log messages without a backend to the active backend
                    ContentValues values = new ContentValues();
                    // Existing log rows are moved to whichever backend is active while the
                    // migration runs. The WHERE clause "ISNULL" limits the update to rows that
                    // have no key yet, so rows written with a key keep it.
                    values.put(LogMessageColumns.BACKEND_KEY.columnName, BackendManager.getActiveBackend().getBackendId());
                    db.update("log_messages", values, LogMessageColumns.BACKEND_KEY.columnName + " ISNULL",
                            null);


                // Plain CREATE TABLE statements in these cases expect the table to be absent.
                // Databases older than the case are the ones reaching it, and a fresh install gets
                // the same definition from onCreate.
                case 12:
                    // resource table
                    db.execSQL("CREATE TABLE resource (backend TEXT, identifier TEXT, hash TEXT, mimetype TEXT, size " +
                            "INTEGER, url TEXT, UNIQUE (backend, identifier))");

                // The location table is created here already with its backend column, so the
                // backend check in case 31 skips it for databases that passed through this case.
                case 13:
                    // Location database
                    db.execSQL("CREATE TABLE location (id TEXT PRIMARY KEY, type INTEGER, name TEXT, region TEXT, " +
                            "complete_name TEXT, lat REAL, lon REAL, time INTEGER, backend TEXT);");

                // The insert trigger is dropped first because the rename keeps it attached to
                // favorite_old, and createFavoriteTable then sets up the new table's trigger.
                case 14:
                    db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");
                    db.execSQL("ALTER TABLE favorite RENAME TO favorite_old");
                    createFavoriteTable(db);
                    // This copy statement is built but not executed; the old favorites are dropped below.
                    querySQL = "INSERT INTO favorite ( " + FavoriteColumns.FAVORITE_ID.columnName + ", "
                            + FavoriteColumns.FAVORITE_ORDER.columnName + ", "
                            + FavoriteColumns.FAVORITE_NAME.columnName + ", "
                            + FavoriteColumns.FAVORITE_PRODUCT_ID.columnName + ", "
                            + FavoriteColumns.FAVORITE_FIELD_VALUES.columnName + ", "
                            + FavoriteColumns.FAVORITE_FIELD_SUMMARY.columnName + ") "
                            + "SELECT " + FavoriteColumns.FAVORITE_ID.columnName + ", "
                            + FavoriteColumns.FAVORITE_ORDER.columnName + ", "
                            + FavoriteColumns.FAVORITE_NAME.columnName + ", "
                            + FavoriteColumns.FAVORITE_PRODUCT_ID.columnName + ", "
                            + FavoriteColumns.FAVORITE_FIELD_VALUES.columnName + ", "
                            + FavoriteColumns.FAVORITE_FIELD_SUMMARY.columnName + " "
                            + "FROM favorite_old";
                    db.execSQL("DROP TABLE favorite_old");
                    // The ticket tables are rebuilt with text keys and split into ticket,
                    // ticket_meta and ticket_template.
                    migrateTicketTables(db);

                case 15:
                    // Recreate the resource table, assigning existing rows to the active backend
                    db.execSQL("ALTER TABLE resource RENAME TO resource_temp");
                    // The resource table is recreated and every row is copied over, with the
                    // backend column set from the bound argument.
                    db.execSQL("CREATE TABLE resource (backend TEXT, identifier TEXT, hash TEXT, mimetype " +
                            "TEXT, size INTEGER, url TEXT, UNIQUE (backend, identifier))");
                    querySQL = "INSERT INTO resource (backend, identifier, hash, mimetype, size, url) SELECT " +
                            "?, "
                            + "identifier, hash, mimetype, size, url FROM resource_temp";
                    // The single ? in the SELECT list is bound to the active backend id, so every
                    // copied row gets the same backend. Example: two old rows with identifiers "a"
                    // and "b" become (active, "a") and (active, "b"), which fit the UNIQUE
                    // (backend, identifier) rule.
                    db.execSQL(querySQL, new String[]{BackendManager.getActiveBackend().getBackendId()});
                    db.execSQL("DROP TABLE resource_temp");

                case 16:
                    // Resource_hash table
                    db.execSQL("CREATE TABLE resource_hash (backend TEXT PRIMARY KEY, hash TEXT)");

                case 17:

                    // productColumnCount counts the columns actually added here. When the count is
                    // above zero, product is emptied and the manifest sync preference is removed.
                    columns = DatabaseHelper.getColumnNames(db, "product");
                    sb = new StringBuilder();
                    // Java scopes this local to the whole switch block but assigns it only in this
                    // case. Case 21 therefore has to assign it again before using it when the
                    // switch jumps straight there.
                    int productColumnCount = 0;

                    sb.append("ALTER TABLE product ADD COLUMN ");
                    if (!columns.contains(ProductColumns.PURCHASABLE_VIA_TIMETABLE.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.PURCHASABLE_VIA_TIMETABLE.columnName + " INTEGER;");
                        productColumnCount++;
                    }
                    if (!columns.contains(ProductColumns.VISIBLE_IN_PRODUCTLIST.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.VISIBLE_IN_PRODUCTLIST.columnName + " INTEGER;");
                        productColumnCount++;
                    }
                    if (!columns.contains(ProductColumns.STORABLE_AS_FAVORITE.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.STORABLE_AS_FAVORITE.columnName + " INTEGER;");
                        productColumnCount++;
                    }
                    // Example: a version-17 database missing all three columns gets three ALTERs,
                    // the count reaches 3 and the rows are cleared. A database that came through
                    // case 4 already has the columns, the count stays 0, and its rows are kept
                    // here.
                    if (productColumnCount > 0) {
                        db.execSQL("DELETE FROM product");
                        Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
                    }

                case 18:
                    columns = DatabaseHelper.getColumnNames(db, "product");
                    sb = new StringBuilder().append("ALTER TABLE product ADD " +
                            "COLUMN ");
                    // A single column check controls both the ALTER and the clearing of product,
                    // so the rows are dropped only when the schema really changed.
                    if (!columns.contains(ProductColumns.NEEDS_AUTHENTICATION.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.NEEDS_AUTHENTICATION.columnName + " INTEGER;");
                        db.execSQL("DELETE FROM product");
                        Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
                    }

                case 19:
                    columns = DatabaseHelper.getColumnNames(db, "product");
                    // Same pattern as case 18, for the semester-type column.
                    if (!columns.contains(ProductColumns.SEMESTER_TYPE.columnName)) {
                        String field = ProductColumns.SEMESTER_TYPE.columnName + " INTEGER;";
                        db.execSQL("ALTER TABLE product ADD COLUMN " + field);
                        db.execSQL("DELETE FROM product");
                        Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
                    }

                case 20:
                    // The ticket_meta and ticket_template rows are serialized into the ticket
                    // table's META and TEMPLATE columns as JSON. migrateTicketTemplates drops
                    // ticket_template afterwards, while ticket_meta stays and is altered by cases
                    // 27 and 32.
                    migrateTicketMeta(db);
                    migrateTicketTemplates(db);
                    // The invocation table is first created here for migrated databases. It has
                    // the same columns as the one onCreate builds.
                    db.execSQL("CREATE TABLE invocation (_ID INTEGER PRIMARY KEY, time INTEGER, type INTEGER, kind INTEGER, method TEXT, args TEXT, result TEXT, exception TEXT)");

                case 21:
                    // The count is reset here because a switch that enters at case 21 has skipped
                    // its first assignment in case 17.
                    productColumnCount = 0;
                    sb = new StringBuilder().append("ALTER TABLE product ADD "
                            + "COLUMN ");

                    columns = DatabaseHelper.getColumnNames(db, "product");
                    if (!columns.contains(ProductColumns.TOP_SELLER.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.TOP_SELLER.columnName + " INTEGER;");
                        productColumnCount++;
                    }
                    if (!columns.contains(ProductColumns.TOP_SELLER_SORT_ORDER.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.TOP_SELLER_SORT_ORDER.columnName + " INTEGER;");
                        productColumnCount++;
                    }
                    if (!columns.contains(ProductColumns.TOP_SELLER_CATEGORY_NAME.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.TOP_SELLER_CATEGORY_NAME.columnName + " TEXT;");
                        productColumnCount++;
                    }
                    if (productColumnCount > 0) {
                        db.execSQL("DELETE FROM product");
                        Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
                    }

                // The ticketuser table is created with its backend_key column, so the check in
                // case 24 finds it for databases that passed through here.
                case 22:
                    // Add table for TicketUser
                    db.execSQL("CREATE TABLE ticketuser (_ID INTEGER PRIMARY KEY AUTOINCREMENT, backend_key TEXT, " +
                            "first_name TEXT, last_name TEXT, birthday INTEGER, icon BLOB, data TEXT)");

                case 23:
                    // db.delete fires the product delete trigger per row, so relation rows and
                    // emptied categories go too. Case 4 recreated product with BLOCKS and dropped
                    // the old product table's triggers with it, so both are checked. The triggers
                    // go before the tables they belong to.
                    db.delete("product", null, null);

                    // The product rows are already gone after the delete above. The BLOCKS column
                    // is added only when the product table lacks it.
                    columns = DatabaseHelper.getColumnNames(db, "product");
                    if (!columns.contains(ProductColumns.BLOCKS.columnName)) {
                        db.execSQL(new StringBuilder().append("ALTER TABLE product")
                                .append(" ADD COLUMN ").append(ProductColumns.BLOCKS.columnName).append(" TEXT").toString());
                    }
                    db.execSQL("DROP TRIGGER IF EXISTS fk_delete_layout_block_by_product_id");
                    db.execSQL("DROP TRIGGER IF EXISTS fk_insert_layout_block_product");
                    db.execSQL("DROP TRIGGER IF EXISTS fk_delete_layout_field_by_layout_block_id");
                    db.execSQL("DROP TRIGGER IF EXISTS fk_check_product");
                    db.execSQL("DROP TRIGGER IF EXISTS fk_insert_layout_field_layout_block");
                    db.execSQL("DROP TRIGGER IF EXISTS fk_check_layout_block");
                    db.execSQL("DROP TABLE layout_field");
                    db.execSQL("DROP TABLE layout_block");
                    // The manifest sync preference is removed together with the product rows
                    // deleted above.
                    Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);

                    // credits
                    db.execSQL("CREATE TABLE credit (_ID INTEGER PRIMARY KEY, backend TEXT, product_id INTEGER, " +
                            "name TEXT, credit_text TEXT, desc TEXT)");

                    // product presets
                    createProductPresetsTable(db);
                case 24:
                    // Only databases that have a ticketuser table without backend_key get the
                    // column here.
                    columns = DatabaseHelper.getColumnNames(db, "ticketuser");
                    if (!columns.contains("backend_key")) {
                        sb = new StringBuilder("ALTER TABLE ticketuser ADD COLUMN ").append("backend_key TEXT;");
                        db.execSQL(sb.toString());
                    }
                // The table includes the request_error columns, so case 28 skips its ALTERs for
                // databases created by this step.
                case 25:
                    // tconnect authentication servers
                    db.execSQL("CREATE TABLE tconnect_server (_ID int PRIMARY KEY, backend, server_id, label, " +
                            "auth_uri, done_uri, request_code_param, request_error_param, " +
                            "request_error_desc_param, logo_ident, UNIQUE (backend, server_id))");
                case 26:
                    // Widget tables are created unconditionally here. The two favorite columns are
                    // checked one by one, because a favorite table rebuilt by createFavoriteTable
                    // already has both.
                    createWidgetTables(db);
                    columns = DatabaseHelper.getColumnNames(db, "favorite");
                    if (!columns.contains(FavoriteColumns.PRODUCT_REF.columnName)) {
                        sb = new StringBuilder();
                        sb.append("ALTER TABLE favorite");
                        sb.append(" ADD COLUMN ").append(FavoriteColumns.PRODUCT_REF.columnName).append(" TEXT;");
                        db.execSQL(sb.toString());
                    }
                    if (!columns.contains(FavoriteColumns.PRODUCT_PATH.columnName)) {
                        sb = new StringBuilder();
                        sb.append("ALTER TABLE favorite");
                        sb.append(" ADD COLUMN ").append(FavoriteColumns.PRODUCT_PATH.columnName).append(" TEXT;");
                        db.execSQL(sb.toString());
                    }
                case 27:
                    // add new column to ticket meta
                    columns = DatabaseHelper.getColumnNames(db, "ticket_meta");
                    // The column is added without a type, so it has no declared affinity on
                    // migrated databases, while onCreate declares it TEXT.
                    if (!columns.contains(TicketMetaColumns.MASTER_TYPE.columnName)) {
                        sb = new StringBuilder();
                        sb.append("ALTER TABLE ");
                        sb.append("ticket_meta");
                        sb.append(" ADD COLUMN ");
                        sb.append(TicketMetaColumns.MASTER_TYPE.columnName);
                        db.execSQL(sb.toString());
                    }
                case 28:
                    columns = getColumnNames(db, "tconnect_server");
                    // Only request_error_param is checked, and both error columns are added
                    // together when it is missing.
                    if (!columns.contains("request_error_param")) {
                        db.execSQL("ALTER TABLE tconnect_server ADD COLUMN request_error_param");
                        db.execSQL("ALTER TABLE tconnect_server ADD COLUMN request_error_desc_param");
                    }
                case 29:
                    // This step removes the sync preference unconditionally but keeps the product
                    // rows.
                    Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);

                    columns = DatabaseHelper.getColumnNames(db, "category");
                    // The presence of category_parent decides whether all three category columns
                    // are added, so they are treated as one group.
                    if (!columns.contains("category_parent")) {
                        db.execSQL("ALTER TABLE category ADD COLUMN category_parent");
                        db.execSQL("ALTER TABLE category ADD COLUMN category_level");
                        db.execSQL("ALTER TABLE category ADD COLUMN category_depth");
                    }

                    columns = DatabaseHelper.getColumnNames(db, "category_product_relation");
                    if (!columns.contains("level")) {
                        db.execSQL("ALTER TABLE category_product_relation ADD COLUMN level");
                    }
                case 30:
                    columns = DatabaseHelper.getColumnNames(db, "product");
                    // STARTING_PRICE and CURRENCY are also added as a pair, decided by the
                    // presence of STARTING_PRICE alone.
                    if(!columns.contains(ProductColumns.STARTING_PRICE.columnName)){
                        db.execSQL("ALTER TABLE product ADD COLUMN "+ProductColumns.STARTING_PRICE.columnName);
                        db.execSQL("ALTER TABLE product ADD COLUMN "+ProductColumns.CURRENCY.columnName);
                    }
                case 31:
                    // Add backend key to location table
                    columns = getColumnNames(db, "location");
                    // The backend column is added and then filled with the active backend id for
                    // every row where it is still NULL. A table created in case 13 already has the
                    // column and keeps its values.
                    if (!columns.contains("backend")) {
                        db.execSQL(new StringBuilder().append("ALTER TABLE location ADD COLUMN ")
                                .append("backend TEXT;").toString());

                        ContentValues locationValues = new ContentValues();
                        locationValues.put("backend", BackendManager.getActiveBackend().getBackendId());
                        db.update("location", locationValues, "backend ISNULL", null);
                    }
                case 32:
                    // add new columns to ticket meta
                    columns = DatabaseHelper.getColumnNames(db, "ticket_meta");
                    // Each of the three price columns on ticket_meta is checked and added
                    // separately.
                    if(!columns.contains(TicketMetaColumns.PRICE.columnName)){
                        db.execSQL("ALTER TABLE ticket_meta ADD COLUMN "+TicketMetaColumns.PRICE.columnName);
                    }
                    if(!columns.contains(TicketMetaColumns.VAT.columnName)){
                        db.execSQL("ALTER TABLE ticket_meta ADD COLUMN "+TicketMetaColumns.VAT.columnName);
                    }
                    if(!columns.contains(TicketMetaColumns.CURRENCY.columnName)){
                        db.execSQL("ALTER TABLE ticket_meta ADD COLUMN "+TicketMetaColumns.CURRENCY.columnName);
                    }
                case 33:
                    columns = DatabaseHelper.getColumnNames(db, "product");
                    // The count works like productColumnCount but is a separate local. The product
                    // rows are cleared only if the voucher column was actually added.
                    int count = 0;
                    sb = new StringBuilder().append("ALTER TABLE product")
                            .append(" ADD COLUMN ");
                    if (!columns.contains(ProductColumns.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName)) {
                        db.execSQL(sb.toString() + ProductColumns.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName
                                + " INTEGER;");
                        count++;
                    }
                    if(count > 0){
                        db.execSQL("DELETE FROM product");
                        Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
                    }
                case 34:
                    createPersonalTopSellerTable(db);
                case 35:
                    // The columns are read before the unconditional DELETE. Product is emptied on
                    // every pass through this case, whether or not the hint column is added.
                    columns = DatabaseHelper.getColumnNames(db, "product");
                    db.execSQL("DELETE FROM product");
                    Prefs.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);

                    sb = new StringBuilder()
                            .append("ALTER TABLE product ADD COLUMN ");

                    if (!columns.contains(ProductColumns.DIVERGENT_PRICE_HINT.columnName)) {
                        // The builder is used once here, so appending to it in place does not
                        // affect any other statement.
                        db.execSQL(sb.append(ProductColumns.DIVERGENT_PRICE_HINT.columnName + " TEXT;").toString());
                    }

                    createMessageTable(db);
                    createMessageHistoryTable(db);
                    // The break ends the fall-through after the newest step, so the default branch
                    // is reached only by versions that match no case.
                    break;
                // The default branch is reached by old versions with no case, such as 1 to 3. It
                // drops all tables, which also removes their triggers, and rebuilds the current
                // schema through onCreate. For those versions the favorite check above has already
                // run, and this discards its result.
                default:
                    dropAllTables(db);
                    onCreate(db);
            }

        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onConfigure has turned enforcement off for a downgrade, so dropping tables here does not
        // trigger cascades or foreign-key errors from references between them.
        migrating = true;

        // No data is carried over. Every table returned by getTableNames is dropped and onCreate
        // builds the current schema empty.
        dropAllTables(db);

        onCreate(db);
    }

    /**
     * This reports whether onUpgrade or onDowngrade has run in this process. The flag is never
     * cleared.
     */
    public static boolean isMigrating() {
        return migrating;
    }

    /**
     * Get a list of all table names from database.
     *
     * @param db database from which to get all table names
     * @return list of table names
     */
    private static List<String> getTableNames(SQLiteDatabase db) {
        Cursor cursor = null;
        List<String> tables = new ArrayList<String>();
        try {
            // sqlite_master lists one row per schema object. Filtering on type='table' leaves out
            // triggers and indexes.
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(cursor.getColumnIndex("name")));
            }

            // Skip the Android and SQLite internal tables
            tables.remove("android_metadata");
            // SQLite refuses to drop its own sqlite_ tables, and android_metadata holds Android's
            // locale setting. Both are left out so that dropAllTables can drop everything else.
            tables.remove("sqlite_sequence");
        } finally {
            if (cursor != null) cursor.close();
        }
        return tables;
    }

    /**
     * Get a list of all column names from given table in database.
     *
     * @param db        database
     * @param tableName the table name
     * @return list of column names
     */
    private static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        List<String> columns = new ArrayList<String>();
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return columns;
    }

    /**
     * Drop all tables returned by {@link #getTableNames(SQLiteDatabase)}
     *
     * @param db the database
     */
    private static void dropAllTables(SQLiteDatabase db) {
        // dropAllTables leaves triggers and indexes to SQLite, which removes them together with
        // their tables, so onCreate can recreate them under the same names.
        List<String> tables = getTableNames(db);
        for (String table : tables) {
            String dropSQL = "DROP TABLE IF EXISTS " + table;
            db.execSQL(dropSQL);
        }
    }

    /**
     * The table is built with every current product column. Because onCreate and case 4 both use
     * this method, each column that upgrade cases add with ALTER also has to be listed here.
     */
    private static void createProductTable(SQLiteDatabase db) {
        StringBuilder sb;
        String createSQL;
        String columns;
        columns = ProductColumns.TICKET_NAME.columnName + " TEXT, ";
        columns += ProductColumns.TICKET_MATCHING_NAME.columnName + " TEXT, ";
        columns += ProductColumns.TICKET_DESCRIPTION.columnName + " TEXT, ";
        columns += ProductColumns.TICKET_DESCRIPTION_DETAILED.columnName + " TEXT, ";
        columns += ProductColumns.VU_NAME.columnName + " TEXT, ";
        columns += ProductColumns.VU_ROLE.columnName + " TEXT, ";
        columns += ProductColumns.SORT_ORDER.columnName + " INTEGER, ";
        columns += ProductColumns.VISIBLE.columnName + " INTEGER, ";
        columns += ProductColumns.SALE_DATE_FROM.columnName + " INTEGER, ";
        columns += ProductColumns.SALE_DATE_TO.columnName + " INTEGER, ";
        columns += ProductColumns.ANONYMOUS.columnName + " INTEGER, ";
        columns += ProductColumns.IS_UNSALEABLE.columnName + " INTEGER, ";
        columns += ProductColumns.INSTANTLY_VALIDITY_HINT.columnName + " TEXT, ";
        columns += ProductColumns.DIVERGENT_PRICE_HINT.columnName + " TEXT, ";
        columns += ProductColumns.PURCHASABLE_VIA_TIMETABLE.columnName + " INTEGER, ";
        columns += ProductColumns.VISIBLE_IN_PRODUCTLIST.columnName + " INTEGER, ";
        columns += ProductColumns.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER, ";
        columns += ProductColumns.STORABLE_AS_FAVORITE.columnName + " INTEGER, ";
        columns += ProductColumns.NEEDS_AUTHENTICATION.columnName + " INTEGER, ";
        columns += ProductColumns.SEMESTER_TYPE.columnName + " INTEGER, ";
        columns += ProductColumns.TOP_SELLER.columnName + " INTEGER, ";
        columns += ProductColumns.TOP_SELLER_SORT_ORDER.columnName + " INTEGER, ";
        columns += ProductColumns.TOP_SELLER_CATEGORY_NAME.columnName + " TEXT,";
        columns += ProductColumns.STARTING_PRICE.columnName+" TEXT,";
        columns += ProductColumns.CURRENCY.columnName+" TEXT, ";
        columns += ProductColumns.BLOCKS.columnName + " TEXT);";
        // product_id is INTEGER PRIMARY KEY and so an alias for the rowid. The relation and
        // favorite triggers look products up by this key.
        createSQL = "CREATE TABLE product( product_id " +
                "INTEGER PRIMARY KEY, " + columns;
        db.execSQL(createSQL);

        // Deleting a product first removes its relation rows. Each removal fires the relation
        // delete trigger. Example: product 7 is the last product in category 5; its relation row
        // is deleted, category 5 has no relations left, and the category delete then passes the
        // guard on category.
        sb = new StringBuilder();
        sb.append("CREATE TRIGGER")
                .append(" fk_delete_category_product_relation_by_product_id")
                .append(" BEFORE DELETE ON product")
                .append(" FOR EACH ROW BEGIN ")
                .append("DELETE FROM category_product_relation WHERE ")
                .append("product = OLD.product_id")
                .append("; ")
                .append("END;");
        db.execSQL(sb.toString());
    }

    /**
     * The favorite table declares no foreign key to product. The reference is checked only by the
     * insert trigger below, so deleting a product leaves its favorites in place.
     */
    private static void createFavoriteTable(SQLiteDatabase db) {
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append("CREATE TABLE favorite").append("( ");
        sb.append(FavoriteIdColumn.ID).append(" INTEGER PRIMARY KEY, ");
        sb.append(FavoriteColumns.BACKEND_KEY.columnName).append(" TEXT, ");
        sb.append(FavoriteColumns.FAVORITE_ORDER.columnName).append(" INTEGER, ");
        sb.append(FavoriteColumns.FAVORITE_NAME.columnName).append(" TEXT, ");
        // NOT NULL stops a favorite from being inserted without a product id before the trigger's
        // lookup runs.
        sb.append(FavoriteColumns.FAVORITE_PRODUCT_ID.columnName).append(" INTEGER NOT NULL, ");
        sb.append(FavoriteColumns.PRODUCT_REF.columnName).append(" TEXT, ");
        sb.append(FavoriteColumns.PRODUCT_PATH.columnName).append(" TEXT, ");
        sb.append(FavoriteColumns.FAVORITE_FIELD_VALUES.columnName).append(" TEXT, ");
        sb.append(FavoriteColumns.FAVORITE_FIELD_SUMMARY.columnName).append(" TEXT ");
        sb.append(");");
        db.execSQL(sb.toString());

        // The trigger name is built from the product id column name, so the name that upgrade
        // steps drop has to match it.
        sb = new StringBuilder();
        sb.append("CREATE TRIGGER").append(" fk_insert_favorite_")
                .append(FavoriteColumns.FAVORITE_PRODUCT_ID.columnName)
                .append(" BEFORE INSERT ON favorite")
                .append(" FOR EACH ROW BEGIN SELECT CASE WHEN ")
                .append(" ((SELECT product_id FROM product")
                .append(" WHERE product_id =")
                .append(" new.").append(FavoriteColumns.FAVORITE_PRODUCT_ID.columnName)
                .append(") IS NULL)")
                .append("THEN RAISE (ABORT, 'Foreign Key Violation') END; END;");
        db.execSQL(sb.toString());
    }

    /**
     * This helper, like the two below, reads the favorite columns first and adds the column only
     * if it is missing. It can therefore run from both the version-17 check and a switch case
     * without failing the second time.
     */
    private static void addFavoriteFieldSummaryColumn(SQLiteDatabase db) {
        boolean containsColumn = false;

        List<String> columns = DatabaseHelper.getColumnNames(db, "favorite");
        if (columns.contains(FavoriteColumns.FAVORITE_FIELD_SUMMARY.columnName)) {
            containsColumn = true;
        }
        if (!containsColumn) {
            String querySQL = "ALTER TABLE favorite ADD COLUMN " + FavoriteColumns
                    .FAVORITE_FIELD_SUMMARY.columnName + " TEXT;";
            db.execSQL(querySQL);
        }
    }

    private static void addFavoriteOrderColumn(SQLiteDatabase db) {
        boolean containsColumn = false;

        List<String> columns = DatabaseHelper.getColumnNames(db, "favorite");
        if (columns.contains(FavoriteColumns.FAVORITE_ORDER.columnName)) {
            containsColumn = true;
        }
        if (!containsColumn) {
            String querySQL = "ALTER TABLE favorite ADD COLUMN " + FavoriteColumns
                    .FAVORITE_ORDER.columnName + " INTEGER;";
            db.execSQL(querySQL);
        }
    }

    /**
     * Besides adding the backend column, this helper assigns every favorite that has no backend to
     * the backend active during the migration.
     */
    private static void addFavoriteBackendKeyColumn(SQLiteDatabase db) {
        boolean containsColumn = false;

        List<String> columns = DatabaseHelper.getColumnNames(db, "favorite");
        if (columns.contains(FavoriteColumns.BACKEND_KEY.columnName)) {
            containsColumn = true;
        }
        if (!containsColumn) {
            String querySQL = FavoriteColumns.BACKEND_KEY.columnName + " TEXT;";
            db.execSQL("ALTER TABLE favorite ADD COLUMN " + querySQL);

            // update all favorites to the currently active backend
            ContentValues values = new ContentValues();
            values.put(FavoriteColumns.BACKEND_KEY.columnName, BackendManager.getActiveBackend().getBackendId());
            db.update("favorite", values, FavoriteColumns.BACKEND_KEY.columnName + " ISNULL", null);
        }
    }

    /**
     * The composite foreign key points at ticket(purchase id, backend key). That pair is UNIQUE in
     * ticket, which SQLite requires of a parent key. With enforcement on, updating or deleting a
     * ticket cascades to its meta row.
     */
    private static void createTicketMetaTable(SQLiteDatabase db) {
        String createSQL;
        String columns;
        columns = TicketMetaColumns.META_ID.columnName + " TEXT PRIMARY KEY,";
        columns += TicketMetaColumns.PURCHASE_ID.columnName + " TEXT NOT NULL, ";
        columns += TicketMetaColumns.BACKEND_KEY.columnName + " TEXT NOT NULL, ";
        columns += TicketMetaColumns.TITLE.columnName + " TEXT, ";
        columns += TicketMetaColumns.DESCRIPTION.columnName + " TEXT, ";
        columns += TicketMetaColumns.ANONYMOUS.columnName + " INTEGER, ";
        columns += TicketMetaColumns.CUSTOMER_CODE.columnName + " TEXT, ";
        columns += TicketMetaColumns.VU_NAME.columnName + " TEXT, ";
        columns += TicketMetaColumns.VU_ROLE.columnName + " TEXT, ";
        columns += TicketMetaColumns.VALIDITY_BEGIN.columnName + " INTEGER, ";
        columns += TicketMetaColumns.VALIDITY_END.columnName + " INTEGER, ";
        columns += TicketMetaColumns.DISPLAY_VALID_END.columnName + " INTEGER, ";
        columns += TicketMetaColumns.DISPLAY_TICKET_TEMPLATE_END.columnName + " INTEGER, ";
        columns += TicketMetaColumns.VALID_DATETIME_STRING.columnName + " TEXT, ";
        columns += TicketMetaColumns.HAS_TEMPLATE.columnName + " INTEGER, ";
        columns += TicketMetaColumns.PURCHASE_DATETIME.columnName + " INTEGER,";
        columns += TicketMetaColumns.DISTRIBUTION_METHOD.columnName + " TEXT, ";
        columns += TicketMetaColumns.PARAMETERS.columnName + " TEXT, ";
        columns += TicketMetaColumns.MASTER_TYPE.columnName + " TEXT, ";
        columns += TicketMetaColumns.PRICE.columnName + " TEXT,";
        columns += TicketMetaColumns.VAT.columnName + " TEXT,";
        columns += TicketMetaColumns.CURRENCY.columnName + " TEXT,";
        columns += "FOREIGN KEY (" + TicketMetaColumns.PURCHASE_ID.columnName + ", ";
        columns += TicketMetaColumns.BACKEND_KEY.columnName + ") REFERENCES ";
        columns += "ticket(" + TicketColumns.PURCHASE_ID.columnName + ", ";
        columns += TicketColumns.BACKEND_KEY.columnName + ") ON UPDATE CASCADE ON DELETE CASCADE";

        createSQL = "CREATE TABLE ticket_meta( " + columns + ");";
        db.execSQL(createSQL);
    }

    /**
     * Every old template row is turned into an object by TicketTemplateStore and written as JSON
     * into the matching ticket's TEMPLATE column. serializeNulls keeps null fields in the JSON as
     * explicit nulls. A template with no matching ticket updates no row, and its data is gone once
     * the table is dropped below.
     */
    private static void migrateTicketTemplates(SQLiteDatabase db) {
        Cursor cursor = db.query("ticket_template", null, null, null, null, null, null);
        Gson gson = new GsonBuilder().serializeNulls().create();
        while (cursor.moveToNext()) {
            TicketTemplate ticketTemplate = TicketTemplateStore.fromCursor(cursor);

            ContentValues values = new ContentValues();
            values.put(TicketColumns.TEMPLATE.columnName, gson.toJson(ticketTemplate));

            db.update("ticket", values, TicketColumns.PURCHASE_ID.columnName + " = ? AND " + TicketColumns
                    .BACKEND_KEY.columnName + " = ?", new String[]{ticketTemplate.getPurchaseId(), ticketTemplate
                    .getBackendKey()});
        }
        cursor.close();

        db.execSQL("DROP TABLE IF EXISTS ticket_template");
    }

    /**
     * Each ticket_meta row is read into a Ticket and stored as JSON in the ticket row with the
     * same purchase id and backend key. Dates go through DateSerializer. ticket_meta itself is
     * left in place.
     */
    private static void migrateTicketMeta(SQLiteDatabase db) {
        Cursor cursor = db.query("ticket_meta", null, null, null, null, null, null);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        Gson gson = gsonBuilder.create();
        while (cursor.moveToNext()) {
            Ticket ticket = TicketStore.fromCursor(cursor);

            ContentValues values = new ContentValues();
            values.put(TicketColumns.META.columnName, gson.toJson(ticket));

            db.update("ticket", values, TicketColumns.PURCHASE_ID.columnName + " = ? AND " + TicketColumns
                    .BACKEND_KEY.columnName + " = ?", new String[]{ticket.getPurchaseId(), ticket.getBackendKey()});
        }
        cursor.close();
    }

    private static void createHtaccessStorageTable(SQLiteDatabase db) {
        String createSQL;
        String columns;

        // The key column name comes from HttpAuthStorage.ID. The other columns hold one set of
        // protocol, host, port, realm and credentials per row.
        columns = HttpAuthStorage.ID + " INTEGER PRIMARY KEY, ";

        columns += HtaccessColumns.PROTOCOL.columnName + " TEXT, ";
        columns += HtaccessColumns.PORT.columnName + " INTEGER, ";
        columns += HtaccessColumns.HOST.columnName + " TEXT, ";
        columns += HtaccessColumns.REALM.columnName + " TEXT, ";
        columns += HtaccessColumns.USERNAME.columnName + " TEXT, ";
        columns += HtaccessColumns.PASSWORD.columnName + " TEXT );";
        createSQL = "CREATE TABLE htaccess_storage( " + columns;
        db.execSQL(createSQL);
    }

    private static void createLogMessagesTable(SQLiteDatabase db) {
        String createSQL;
        String columns;

        // The key column name comes from LogReporter.ID. The error count and retry date are the
        // columns that case 9 adds to older tables.
        columns = LogReporter.ID + " INTEGER PRIMARY KEY, ";

        columns += LogMessageColumns.BACKEND_KEY.columnName + " TEXT, ";
        columns += LogMessageColumns.MESSAGE_CODE.columnName + " TEXT, ";
        columns += LogMessageColumns.MESSAGE.columnName + " TEXT, ";
        columns += LogMessageColumns.DATE.columnName + " TEXT, ";
        columns += LogMessageColumns.PARAMS.columnName + " TEXT, ";
        columns += LogMessageColumns.ERRORCOUNT.columnName + " INTEGER, ";
        columns += LogMessageColumns.RETRYDATE.columnName + " INTEGER );";
        createSQL = "CREATE TABLE log_messages( " + columns;
        db.execSQL(createSQL);
    }

    private static void createTicketTable(SQLiteDatabase db) {
        String createSQL;
        String columns;

        // The ticket key is TEXT. migrateTicketTables fills it as purchase id + "_" + backend key,
        // and the UNIQUE pair below serves as the parent key for ticket_meta and ticket_template.
        columns = TicketColumns.TICKET_ID.columnName + " TEXT PRIMARY KEY, ";

        columns += TicketColumns.PURCHASE_ID.columnName + " TEXT NOT NULL, ";
        columns += TicketColumns.BACKEND_KEY.columnName + " TEXT NOT NULL, ";
        columns += TicketColumns.META.columnName + " TEXT, ";
        columns += TicketColumns.META_SIGNATURE.columnName + " TEXT, ";
        columns += TicketColumns.TEMPLATE.columnName + " TEXT, ";
        columns += TicketColumns.TEMPLATE_SIGNATURE.columnName + " TEXT, ";
        columns += TicketColumns.CERTIFICATE.columnName + " TEXT, ";
        columns += TicketColumns.AZTEC_CONTENT.columnName + " TEXT, ";
        columns += "UNIQUE (" + TicketColumns.PURCHASE_ID.columnName + ", ";
        columns += TicketColumns.BACKEND_KEY.columnName + ")";

        createSQL = "CREATE TABLE ticket( " + columns + ");";
        db.execSQL(createSQL);
    }

    /**
     * The order of steps matters. Old triggers are dropped, the old tables are renamed, and the
     * new tables are created. Tickets are copied first so that meta rows have their parent key in
     * place, then meta, then templates, which take their backend key from the new ticket_meta. The
     * old tables are dropped last.
     */
    private static void migrateTicketTables(SQLiteDatabase db) {
        String querySQL;
        StringBuilder sb;

        // The old trigger names are dropped by name because renaming would keep them attached to
        // the _old tables.
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_ticket_template_by_purchase_id");
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_ticket_ticket");
        db.execSQL("DROP TRIGGER IF EXISTS fk_update_delete_ticket");
        db.execSQL("DROP TRIGGER IF EXISTS fk_update_insert_ticket");

        db.execSQL("ALTER TABLE ticket RENAME TO ticket_old");
        db.execSQL("ALTER TABLE ticket_template RENAME TO ticket_template_old");

        createTicketTable(db);
        createTicketMetaTable(db);

        sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("ticket_template");
        sb.append("( ");
        sb.append(TicketTemplateColumns.TICKET_TEMPLATE_ID.columnName).append(" TEXT PRIMARY KEY, ");
        sb.append(TicketTemplateColumns.PURCHASE_ID.columnName).append(" TEXT NOT NULL, ");
        sb.append(TicketTemplateColumns.BACKEND_KEY.columnName).append(" TEXT, ");
        sb.append(TicketTemplateColumns.HEADER.columnName).append(" TEXT, ");
        sb.append(TicketTemplateColumns.IMAGES.columnName).append(" TEXT, ");
        sb.append(TicketTemplateColumns.STYLES.columnName).append(" TEXT, ");
        sb.append(TicketTemplateColumns.PAGES.columnName).append(" TEXT, ");
        sb.append("FOREIGN KEY (").append(TicketTemplateColumns.PURCHASE_ID.columnName);
        sb.append(", ").append(TicketTemplateColumns.BACKEND_KEY.columnName).append(") REFERENCES ");
        sb.append("ticket").append("(").append(TicketColumns.PURCHASE_ID.columnName);
        sb.append(", ").append(TicketColumns.BACKEND_KEY.columnName).append(") ON UPDATE CASCADE ON DELETE CASCADE");
        sb.append(");");
        db.execSQL(sb.toString());

        // Copy the ticket rows from ticket_old into ticket

        ContentValues values = new ContentValues();
        // The old ticket table is read through TicketMetaColumns names, since before this step it
        // held the meta fields itself.
        querySQL = "SELECT " + TicketMetaColumns.PURCHASE_ID.columnName + ", " + TicketMetaColumns.BACKEND_KEY.columnName + ", " +
                TicketMetaColumns.AZTEC_CONTENT.columnName + " FROM ticket_old";
        Cursor cursor = db.rawQuery(querySQL, null);
        while (cursor.moveToNext()) {
            values.clear();

            String purchaseId = cursor.getString(cursor.getColumnIndex(TicketMetaColumns.PURCHASE_ID.columnName));
            values.put(TicketColumns.PURCHASE_ID.columnName, purchaseId);

            String backendKey = cursor.getString(cursor.getColumnIndex(TicketMetaColumns.BACKEND_KEY.columnName));
            // Rows without a backend key get the active backend, and the same fallback is used for
            // the meta copy below, so a ticket and its meta row end up with the same key pair.
            if (backendKey == null) {
                // fall back to the active backend for rows without a backend key
                backendKey = BackendManager.getActiveBackend().getBackendId();
            }
            values.put(TicketColumns.BACKEND_KEY.columnName, backendKey);

            // Example: purchase id "1234" with backend key "abc" gives ticket id "1234_abc". Meta
            // and template rows use the same scheme for their own ids.
            String ticketId = purchaseId + "_" + backendKey;
            values.put(TicketColumns.TICKET_ID.columnName, ticketId);

            values.put(TicketColumns.AZTEC_CONTENT.columnName, cursor.getString(cursor.getColumnIndex(TicketMetaColumns
                    .AZTEC_CONTENT.columnName)));

            db.insert("ticket", null, values);
        }
        cursor.close();

        // Copy the ticket meta data from ticket_old into ticket_meta
        querySQL = "SELECT " + TicketMetaColumns.PURCHASE_ID.columnName + ", " + TicketMetaColumns.BACKEND_KEY.columnName + ", "
                + TicketMetaColumns.TITLE.columnName + ", " + TicketMetaColumns.DESCRIPTION.columnName + ", " +
                TicketMetaColumns.ANONYMOUS.columnName + ", " + TicketMetaColumns.CUSTOMER_CODE.columnName + ", " +
                TicketMetaColumns.VU_NAME.columnName + ", " + TicketMetaColumns.VU_ROLE.columnName + ", " +
                TicketMetaColumns.VALIDITY_BEGIN.columnName + ", " + TicketMetaColumns.VALIDITY_END.columnName + ", " +
                TicketMetaColumns.DISPLAY_VALID_END.columnName + ", " + TicketMetaColumns.DISPLAY_TICKET_TEMPLATE_END.columnName + ", " +
                TicketMetaColumns.VALID_DATETIME_STRING.columnName + ", " + TicketMetaColumns.HAS_TEMPLATE.columnName + ", " +
                TicketMetaColumns.PURCHASE_DATETIME.columnName + ", " + TicketMetaColumns.DISTRIBUTION_METHOD.columnName + ", " +
                TicketMetaColumns.PARAMETERS.columnName + " " +
                "FROM ticket_old";
        cursor = db.rawQuery(querySQL, null);
        while (cursor.moveToNext()) {
            values.clear();

            String purchaseId = cursor.getString(cursor.getColumnIndex(TicketMetaColumns.PURCHASE_ID.columnName));
            values.put(TicketMetaColumns.PURCHASE_ID.columnName, purchaseId);

            String backendKey = cursor.getString(cursor.getColumnIndex(TicketMetaColumns.BACKEND_KEY.columnName));
            if (backendKey == null) {
                // fall back to the active backend for rows without a backend key
                backendKey = BackendManager.getActiveBackend().getBackendId();
            }
            values.put(TicketMetaColumns.BACKEND_KEY.columnName, backendKey);

            String metaId = purchaseId + "_" + backendKey;
            values.put(TicketMetaColumns.META_ID.columnName, metaId);

            values.put(TicketMetaColumns.TITLE.columnName, cursor.getString(cursor.getColumnIndex(TicketMetaColumns.TITLE
                    .columnName)));
            values.put(TicketMetaColumns.DESCRIPTION.columnName, cursor.getString(cursor.getColumnIndex(TicketMetaColumns
                    .DESCRIPTION.columnName)));
            values.put(TicketMetaColumns.ANONYMOUS.columnName, cursor.getInt(cursor.getColumnIndex(TicketMetaColumns
                    .ANONYMOUS.columnName)));
            values.put(TicketMetaColumns.CUSTOMER_CODE.columnName, cursor.getString(cursor.getColumnIndex(TicketMetaColumns
                    .CUSTOMER_CODE.columnName)));
            values.put(TicketMetaColumns.VU_NAME.columnName, cursor.getString(cursor.getColumnIndex(TicketMetaColumns.VU_NAME
                    .columnName)));
            values.put(TicketMetaColumns.VU_ROLE.columnName, cursor.getString(cursor.getColumnIndex(TicketMetaColumns.VU_ROLE
                    .columnName)));
            values.put(TicketMetaColumns.VALIDITY_BEGIN.columnName, cursor.getLong(cursor.getColumnIndex(TicketMetaColumns
                    .VALIDITY_BEGIN.columnName)));
            values.put(TicketMetaColumns.VALIDITY_END.columnName, cursor.getLong(cursor.getColumnIndex(TicketMetaColumns
                    .VALIDITY_END.columnName)));
            // The two display-end columns are copied only when they are not NULL, so they stay
            // NULL in ticket_meta instead of being read through getLong.
            if (!cursor.isNull(cursor.getColumnIndex(TicketMetaColumns.DISPLAY_VALID_END.columnName))) {
                values.put(TicketMetaColumns.DISPLAY_VALID_END.columnName, cursor.getLong(cursor.getColumnIndex
                        (TicketMetaColumns.DISPLAY_VALID_END.columnName)));
            }
            if (!cursor.isNull(cursor.getColumnIndex(TicketMetaColumns.DISPLAY_TICKET_TEMPLATE_END.columnName))) {
                values.put(TicketMetaColumns.DISPLAY_TICKET_TEMPLATE_END.columnName, cursor.getLong(cursor.getColumnIndex
                        (TicketMetaColumns.DISPLAY_TICKET_TEMPLATE_END.columnName)));
            }
            values.put(TicketMetaColumns.VALID_DATETIME_STRING.columnName, cursor.getString(cursor.getColumnIndex
                    (TicketMetaColumns.VALID_DATETIME_STRING.columnName)));
            values.put(TicketMetaColumns.DISTRIBUTION_METHOD.columnName, cursor.getString(cursor.getColumnIndex
                    (TicketMetaColumns.DISTRIBUTION_METHOD.columnName)));
            values.put(TicketMetaColumns.PURCHASE_DATETIME.columnName, cursor.getLong(cursor.getColumnIndex(TicketMetaColumns
                    .PURCHASE_DATETIME.columnName)));
            values.put(TicketMetaColumns.HAS_TEMPLATE.columnName, cursor.getInt(cursor.getColumnIndex(TicketMetaColumns
                    .HAS_TEMPLATE.columnName)));
            values.put(TicketMetaColumns.PARAMETERS.columnName, cursor.getString(cursor.getColumnIndex(TicketMetaColumns
                    .PARAMETERS.columnName)));
            db.insert("ticket_meta", null, values);
        }
        cursor.close();

        // Copy the ticket templates from ticket_template_old into ticket_template
        querySQL = "SELECT " + TicketTemplateColumns.TICKET.columnName + ", "
                + TicketTemplateColumns.HEADER.columnName + ", " + TicketTemplateColumns.IMAGES.columnName + ", "
                + TicketTemplateColumns.STYLES.columnName + ", " + TicketTemplateColumns.PAGES.columnName + " "
                + "FROM ticket_template_old";
        cursor = db.rawQuery(querySQL, null);
        while (cursor.moveToNext()) {
            values.clear();

            // In the old template table the TICKET column held the purchase id.
            String purchaseId = cursor.getString(cursor.getColumnIndex(TicketTemplateColumns.TICKET.columnName));
            values.put(TicketTemplateColumns.PURCHASE_ID.columnName, purchaseId);

            // The backend key is taken from the already migrated ticket meta data
            Cursor metaCursor = db.rawQuery("SELECT " + TicketMetaColumns.BACKEND_KEY.columnName + " FROM ticket_meta"
                    + " WHERE " + TicketMetaColumns.PURCHASE_ID.columnName + " = ?", new String[]{purchaseId});
            metaCursor.moveToFirst();
            String backendKey = metaCursor.getString(metaCursor.getColumnIndex(TicketMetaColumns.BACKEND_KEY.columnName));
            metaCursor.close();
            values.put(TicketTemplateColumns.BACKEND_KEY.columnName, backendKey);

            String ticketTemplateId = purchaseId + "_" + backendKey;
            values.put(TicketTemplateColumns.TICKET_TEMPLATE_ID.columnName, ticketTemplateId);

            values.put(TicketTemplateColumns.HEADER.columnName, cursor.getString(cursor.getColumnIndex(TicketTemplateColumns
                    .HEADER.columnName)));
            values.put(TicketTemplateColumns.STYLES.columnName, cursor.getString(cursor.getColumnIndex(TicketTemplateColumns
                    .STYLES.columnName)));
            values.put(TicketTemplateColumns.IMAGES.columnName, cursor.getString(cursor.getColumnIndex(TicketTemplateColumns
                    .IMAGES.columnName)));
            values.put(TicketTemplateColumns.PAGES.columnName, cursor.getString(cursor.getColumnIndex(TicketTemplateColumns
                    .PAGES.columnName)));
            db.insert("ticket_template", null, values);
        }
        cursor.close();

        // Both old tables are dropped only after all three copy loops have finished reading them.
        db.execSQL("DROP TABLE ticket_template_old");
        db.execSQL("DROP TABLE ticket_old");
    }

    private static void createProductPresetsTable(SQLiteDatabase db) {
        // The preset identifier is the primary key, so there is one stored cart product per
        // identifier.
        db.execSQL("CREATE TABLE product_presets (" + PresetColumns.IDENTIFIER.columnName + " TEXT PRIMARY KEY, " +
                PresetColumns.CART_PRODUCT.columnName + " TEXT)");
    }

    private static void createWidgetTables(SQLiteDatabase db) {
        // Both widget tables declare most of their columns without types, so SQLite stores each
        // value with the type it was given.
        db.execSQL("CREATE TABLE appwidget (widget_id PRIMARY KEY, width, height, type)");
        db.execSQL("CREATE TABLE widgetitem (_ID INTEGER PRIMARY KEY, position, type, state, title, subtitle, " +
                "object_id, price, locname, data)");
    }

    private static void createPersonalTopSellerTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE personal_top_seller").append("( ");
        // The key column name comes from ManifestCleanupTask.ID. The product id is NOT NULL, and
        // the parameters are stored next to their hash.
        sb.append(ManifestCleanupTask.ID).append(" INTEGER PRIMARY KEY, ");
        sb.append(PersonalTopSellerColumns.BACKEND_KEY.columnName).append(" TEXT, ");
        sb.append(PersonalTopSellerColumns.CUSTOMER_CODE.columnName).append(" TEXT, ");
        sb.append(PersonalTopSellerColumns.PERSONAL_TOP_SELLER_ORDER.columnName).append(" INTEGER, ");
        sb.append(PersonalTopSellerColumns.PERSONAL_TOP_SELLER_NAME.columnName).append(" TEXT, ");
        sb.append(PersonalTopSellerColumns.PERSONAL_TOP_SELLER_PRODUCT_ID.columnName).append(" INTEGER NOT NULL, ");
        sb.append(PersonalTopSellerColumns.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName).append(" TEXT, ");
        sb.append(PersonalTopSellerColumns.PERSONAL_TOP_SELLER_PARAMETERS.columnName).append(" TEXT, ");
        sb.append(PersonalTopSellerColumns.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName).append(" TEXT, ");
        sb.append(PersonalTopSellerColumns.PERSONAL_TOP_SELLER_WEIGHT.columnName).append(" TEXT ");
        sb.append(");");

        db.execSQL(sb.toString());
    }

    private static void createMessageTable(SQLiteDatabase db) {
        // The FROM and TO column names are double-quoted as identifiers, so the statement stays
        // valid even if those names are SQL keywords.
        db.execSQL("CREATE TABLE message (" + MessageColumns.ID.columnName + " STRING PRIMARY KEY, " +
                "\"" + MessageColumns.FROM.columnName + "\" INTEGER, " +
                "\"" + MessageColumns.TO.columnName + "\" INTEGER, " +
                MessageColumns.TYPE.columnName + " TEXT, " +
                MessageColumns.INTERVAL.columnName + " TEXT, " +
                MessageColumns.TITLE.columnName + " TEXT, " +
                MessageColumns.CONTENT.columnName + " TEXT, " +
                MessageColumns.ACTIONS.columnName + " TEXT" + ");");
    }

    private static void createMessageHistoryTable(SQLiteDatabase db) {
        // Each message id has one history row recording when and in which session it was last
        // shown or cancelled, plus a never-show-again flag.
        db.execSQL("CREATE TABLE message_history (" +
                MessageHistoryColumns.ID.columnName + " STRING PRIMARY KEY, " +
                MessageHistoryColumns.LAST_SHOWN_DATE.columnName + " INTEGER, " +
                MessageHistoryColumns.LAST_SHOWN_SESSION_ID.columnName + " TEXT, " +
                MessageHistoryColumns.LAST_CANCEL_DATE.columnName + " INTEGER, " +
                MessageHistoryColumns.LAST_CANCEL_SESSION_ID.columnName + " TEXT, " +
                MessageHistoryColumns.NEVER_SHOW_AGAIN.columnName + " INTEGER" + ");");
    }
}
