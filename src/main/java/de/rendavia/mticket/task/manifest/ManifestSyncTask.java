/*
 * Runs the catalogue sync as a SyncJob in a fixed order. It fetches the manifest for the locale,
 * fetches product details for every manifest product id, fetches the presets, and then writes all
 * of it in one transaction. The member tables pair column names with JSON member names and drive
 * the generic values converter, so a new column usually needs only a new pair. Messages follow in
 * a second transaction, and the resource download starts only after both succeed and the job was
 * not stopped.
 */
package de.rendavia.mticket.task.manifest;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.storage.common.MessageColumns;
import de.rendavia.mticket.storage.product.PersonalTopSellerColumns;
import de.rendavia.mticket.storage.product.PresetColumns;
import de.rendavia.mticket.task.SyncJob;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.util.ResourceUtil;

import java.util.Date;

import static de.rendavia.mticket.storage.product.PersonalTopSellerColumns.*;
import static de.rendavia.mticket.storage.product.ProductColumns.*;

/**
 * Downloads the catalogue into the product tables: the manifest (categories, products, their
 * relations, the customer's personal top sellers), the products' details (field blocks) and the
 * presets; reports 1. Then the server's messages into table message; reports 20. Then the
 * resource files are loaded (ResourceService). A failed call ends the job with
 * {@link #RESULT_FAILED}.
 */
public class ManifestSyncTask extends SyncJob {

    /** Product columns and the members of the product JSON they hold. */
    private static final Object[][] PRODUCT_MEMBERS = {{TICKET_NAME, "name"}, {TICKET_DESCRIPTION, "description"},
            {INSTANTLY_VALIDITY_HINT, "instantlyValidityHint"}, {DIVERGENT_PRICE_HINT, "divergentPriceHint"},
            {IS_UNSALEABLE, "unsaleable"}, {PURCHASABLE_VIA_TIMETABLE, "purchasableViaTimetable"},
            {STORABLE_AS_FAVORITE, "storableAsFavorite"}, {ANONYMOUS, "anonymous"}, {STARTING_PRICE, "startingPrice"},
            {CURRENCY, "currency"}, {TICKET_MATCHING_NAME, "matchingName"}};
    /** The members of the product JSON that column BLOCKS keeps as one object: the product's form. */
    private static final String[] FORM_MEMBERS = {"blocks", "validitySlider", "partialInput", "type"};
    /**
     * Pairs personal_top_seller columns with the members of one personalTopSellers entry;
     * BACKEND_KEY is added separately.
     */
    private static final Object[][] TOP_SELLER_MEMBERS = {{CUSTOMER_CODE, "customerCode"},
            {PERSONAL_TOP_SELLER_ORDER, "order"}, {PERSONAL_TOP_SELLER_NAME, "name"},
            {PERSONAL_TOP_SELLER_PRODUCT_ID, "productId"}, {PERSONAL_TOP_SELLER_TICKET_DESCRIPTION, "description"},
            {PERSONAL_TOP_SELLER_PARAMETERS, "parameters"}, {PERSONAL_TOP_SELLER_PARAMETERS_HASH, "parametersHash"},
            {PERSONAL_TOP_SELLER_WEIGHT, "weight"}};
    private static final Object[][] CATEGORY_MEMBERS = {{"category_id", "id"}, {"category_name", "name"},
            {"category_sort", "sort"}, {"category_parent", "parent"}, {"category_level", "level"},
            {"category_depth", "depth"}};
    private static final Object[][] RELATION_MEMBERS = {{"product", "product"}, {"category", "category"},
            {"level", "level"}};
    /**
     * Preset columns; a non-primitive cartProduct is stored as its JSON text.
     */
    private static final Object[][] PRESET_MEMBERS = {{PresetColumns.IDENTIFIER, "identifier"},
            {PresetColumns.CART_PRODUCT, "cartProduct"}};
    /**
     * Message columns other than the validity dates and actions, which storeMessages fills itself.
     */
    private static final Object[][] MESSAGE_MEMBERS = {{MessageColumns.ID, "id"}, {MessageColumns.TYPE, "type"},
            {MessageColumns.INTERVAL, "interval"}, {MessageColumns.TITLE, "title"}, {MessageColumns.CONTENT, "content"}};

    /**
     * Sent as "locale" in the manifest request; the short constructor takes the locale string of
     * the app's resources.
     */
    private final String locale;

    public ManifestSyncTask(Context context, DatabaseHelper dbHelper) {
        this(context, dbHelper, ResourceUtil.getLocale(context.getResources()).toString());
    }

    public ManifestSyncTask(Context context, DatabaseHelper dbHelper, String locale) {
        super(context, dbHelper);
        this.locale = locale;
    }

    @Override
    public void run() {
        Backend backend = BackendManager.getActiveBackend();
        try {
            JsonObject query = new JsonObject();
            query.addProperty("locale", locale);
            // The manifest is POSTed with the locale; its products only supply the ids for the
            // details request.
            JsonObject manifest = fetch(context, backend.getManifestUrl(), query);
            JsonArray ids = new JsonArray();
            // Collects every product id in manifest order, e.g. products [{"id":3},{"id":7}] give
            // ids [3,7].
            for (JsonElement product : manifest.getAsJsonArray("products")) {
                ids.add(product.getAsJsonObject().get("id"));
            }
            query = new JsonObject();
            query.add("ids", ids);
            // The details response, not the manifest, supplies the product rows, including their
            // form members.
            JsonArray products = fetch(context, backend.getProductUrl(), query).getAsJsonArray("products");
            JsonArray presets = fetch(context, backend.getProductPresetsUrl(), null).getAsJsonArray("presets");
            // Writes only after all three downloads have succeeded, so a Failure above leaves the
            // stored catalogue untouched.
            storeCatalogue(manifest, products, presets, backend.getBackendId());
            // The hash is stored only after the catalogue transaction has committed.
            Prefs.put(context, MobileShopPrefKey.PRODUCT_HASH, manifest.get("hash").getAsString());
            send(1, null);
            // A stop here leaves the messages, LAST_MANIFEST_SYNC and the resource download for a
            // later run.
            if (isStopped()) {
                return;
            }
            storeMessages(fetch(context, backend.getMessagesUrl(), null).getAsJsonArray("messages"));
            // Set only once both the catalogue and the messages are stored.
            Prefs.put(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, Long.valueOf(System.currentTimeMillis()));
            send(20, null);
        } catch (Failure failure) {
            // The failure's status goes to the receiver as result data; resources are then not
            // loaded.
            send(RESULT_FAILED, failure.toResultData());
            return;
        }
        // Reached only on full success; a stop after result 1 returns before this line.
        ResourceService.start(context);
    }

    /**
     * Replaces the products (with them their relations and the categories left empty), the
     * backend's personal top sellers and the presets.
     */
    private void storeCatalogue(JsonObject manifest, JsonArray products, JsonArray presets, String backendId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction covers the deletes and the inserts, so an exception anywhere, e.g. from
        // a missing "categories" array, rolls back to the previous catalogue.
        db.beginTransaction();
        try {
            // Products of all backends are removed, while top sellers are removed only for this
            // backend; categories are not deleted here, and a category with an existing key is
            // replaced.
            db.delete("product", null, null);
            db.delete("personal_top_seller", PersonalTopSellerColumns.BACKEND_KEY + " = ?", new String[]{backendId});
            db.delete("product_presets", null, null);
            // Categories go in first, products next and relations last, so each relation is
            // inserted after the rows it names.
            for (JsonElement category : manifest.getAsJsonArray("categories")) {
                insert(db, "category", values(category, CATEGORY_MEMBERS));
            }
            // A product's position in the details response becomes its sort_order: the first
            // product gets 0, the second 1, and so on.
            int sortOrder = 0;
            for (JsonElement product : products) {
                ContentValues values = values(product, PRODUCT_MEMBERS);
                JsonObject form = new JsonObject();
                // Only the form members present in the product are copied; a product with none of
                // them gets BLOCKS "{}".
                for (String member : FORM_MEMBERS) {
                    if (product.getAsJsonObject().has(member)) {
                        form.add(member, product.getAsJsonObject().get(member));
                    }
                }
                values.put(BLOCKS.columnName, form.toString());
                // product_id is read with getAsLong rather than through values, which would put it
                // as a string.
                values.put("product_id", product.getAsJsonObject().get("id").getAsLong());
                values.put(SORT_ORDER.columnName, sortOrder++);
                // Every synced product is marked visible and visible in the product list.
                values.put(VISIBLE.columnName, 1);
                values.put(VISIBLE_IN_PRODUCTLIST.columnName, 1);
                insert(db, "product", values);
            }
            for (JsonElement relation : manifest.getAsJsonArray("relations")) {
                insert(db, "category_product_relation", values(relation, RELATION_MEMBERS));
            }
            // Each top seller is tagged with the backend id, so cleanup and later syncs can delete
            // by backend.
            for (JsonElement topSeller : manifest.getAsJsonArray("personalTopSellers")) {
                ContentValues values = values(topSeller, TOP_SELLER_MEMBERS);
                values.put(PersonalTopSellerColumns.BACKEND_KEY.columnName, backendId);
                insert(db, "personal_top_seller", values);
            }
            for (JsonElement preset : presets) {
                insert(db, "product_presets", values(preset, PRESET_MEMBERS));
            }
            // Without this call endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the messages: validity as epoch ms (NULL: unbounded), the actions as one JSON
     * object.
     */
    private void storeMessages(JsonArray messages) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // All stored messages are deleted and replaced by the server's current list.
            db.delete("message", null, null);
            for (JsonElement message : messages) {
                JsonObject json = message.getAsJsonObject();
                ContentValues values = values(json, MESSAGE_MEMBERS);
                // Quoted: the names are SQL keywords.
                values.put("\"" + MessageColumns.FROM + "\"", millis(json.get("from")));
                values.put("\"" + MessageColumns.TO + "\"", millis(json.get("to")));
                // The three action members are packed into one object, and a missing one is added
                // as JSON null, e.g.
                // {"buttonActions":[…],"dialogActions":null,"cancelAction":null}.
                JsonObject actions = new JsonObject();
                for (String member : new String[]{"buttonActions", "dialogActions", "cancelAction"}) {
                    actions.add(member, json.get(member));
                }
                values.put(MessageColumns.ACTIONS.columnName, actions.toString());
                insert(db, "message", values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Parses a date with GsonProvider's Gson; a missing or JSON null value yields null, which is
     * stored as NULL.
     */
    private static Long millis(JsonElement date) {
        Date value = GsonProvider.getGson().fromJson(date, Date.class);
        return value != null ? Long.valueOf(value.getTime()) : null;
    }

    private static void insert(SQLiteDatabase db, String table, ContentValues values) {
        // REPLACE overwrites a row whose key already exists instead of failing the insert.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The JSON members as column values: flags as 0/1, arrays and objects as their JSON.
     */
    private static ContentValues values(JsonElement element, Object[][] members) {
        JsonObject json = element.getAsJsonObject();
        ContentValues values = new ContentValues();
        for (Object[] member : members) {
            JsonElement value = json.get((String) member[1]);
            // member[0] is either an enum or a String; an enum's toString returns its lower-case
            // column name.
            String column = member[0].toString();
            // Missing and JSON null members are skipped, which leaves the column at its default.
            if (value == null || value.isJsonNull()) {
                continue;
            } else if (!value.isJsonPrimitive()) {
                values.put(column, value.toString());
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                // For example, "unsaleable": true becomes is_unsaleable = 1.
                values.put(column, value.getAsBoolean() ? 1 : 0);
            } else {
                // Numbers are put as strings, e.g. startingPrice 2.5 as "2.5", and SQLite's column
                // affinity does the conversion.
                values.put(column, value.getAsString());
            }
        }
        return values;
    }
}
