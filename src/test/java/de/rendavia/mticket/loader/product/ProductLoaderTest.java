/*
 * Fills a freshly opened database with a small catalogue and checks how the category loader, the
 * product list loader and ProductStore read it. catalogue() writes categories, products, category
 * relations and personal top sellers for two backend keys straight into the tables, so each test
 * starts from the same known rows. The categories and names helpers turn loader results into short
 * strings, so a whole result can be compared in one assertion.
 */
package de.rendavia.mticket.loader.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.storage.product.ProductStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Category 4 is a child of category 2. Product 12 belongs to category 2 but is hidden from the
     * product list, and product 10 is the only top seller. Product 13 is favoritable and has a
     * block with one text field named zone. Of the two personal top sellers, only the row under
     * 'live' appears in the results, which shows that key belongs to the active backend.
     */
    private DatabaseHelper catalogue() throws Exception {
        DatabaseHelper dbHelper = TestDatabase.open(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("INSERT INTO category (category_id, category_name, category_sort, category_parent) VALUES"
                + " (1, 'Single', 2, 0), (2, 'Day', 1, 0), (3, 'Empty', 3, 0), (4, 'Child', 4, 2)");
        db.execSQL("INSERT INTO product (product_id, ticket_name, sort_order, visible, visible_in_productlist,"
                + " top_seller, top_seller_category_name, storable_as_favorite, blocks) VALUES"
                + " (10, 'Single A', 2, 1, 1, 1, 'Top', 0, NULL), (11, 'Single B', 1, 1, 1, 0, NULL, 0, NULL),"
                + " (12, 'Hidden', 1, 1, 0, 0, NULL, 0, NULL),"
                + " (13, 'Day', 1, 1, 1, 0, NULL, 1, '{\"blocks\":[{\"fields\":[{\"type\":\"text\",\"name\":\"zone\"}]}]}')");
        db.execSQL("INSERT INTO category_product_relation (product, category) VALUES (10, 1), (11, 1), (12, 2), (13, 2)");
        db.execSQL("INSERT INTO personal_top_seller (backend_key, personal_top_seller_order,"
                + " personal_top_seller_product_id) VALUES ('live', 1, 12), ('other', 1, 11)");
        return dbHelper;
    }

    private static List<String> categories(List<ProductCategory> categories) {
        List<String> list = new ArrayList<>();
        for (ProductCategory category : categories) {
            // Each entry reads id:productCount; for example, 2:1 means category 2 with one counted
            // product.
            list.add(category.getId() + ":" + category.getProductCount());
        }
        return list;
    }

    private static List<String> names(LinkedHashMap<String, List<Object>> map, String header) {
        List<String> list = new ArrayList<>();
        // An item is either a product, shown by its name, or a personal top seller, shown by its
        // product id.
        for (Object item : map.get(header)) {
            list.add(item instanceof BaseProduct ? ((BaseProduct) item).getName()
                    : "top seller " + ((BasePersonalTopSeller) item).getProductId());
        }
        return list;
    }

    @Test
    public void categoriesAndTheProductListOfACategory() throws Exception {
        DatabaseHelper db = catalogue();
        ProductCategoryLoader categoryLoader = new ProductCategoryLoader(context, db);
        // -98: all categories in their sort order, counting the products of the list.
        assertEquals(Arrays.asList("2:1", "1:2", "3:0", "4:0"), categories(categoryLoader.loadCategories(-98, true)));
        // With false, the hidden product 12 counts as well, so category 2 rises from 1 to 2.
        assertEquals(Arrays.asList("2:2", "1:2", "3:0", "4:0"), categories(categoryLoader.loadCategories(-98, false)));
        // Asking for category 2 returns only its child, category 4.
        assertEquals(Arrays.asList("4:0"), categories(categoryLoader.loadCategories(2, true)));

        ProductListLoader listLoader = new ProductListLoader(context, db);
        // In category 1, Single B comes before Single A because its sort_order of 1 precedes 2.
        LinkedHashMap<String, List<Object>> single = listLoader.loadProducts(1, -1);
        // The active backend's personal top sellers come first.
        assertEquals(Arrays.asList(null, "Single"), new ArrayList<>(single.keySet()));
        // The personal top seller is product 12, the 'live' row, even though that product is
        // hidden and not in category 1; the 'other' row for 11 is left out.
        assertEquals(Arrays.asList("top seller 12"), names(single, null));
        assertEquals(Arrays.asList("Single B", "Single A"), names(single, "Single"));
        LinkedHashMap<String, List<Object>> all = listLoader.loadProducts(-98, -1);
        // The headers follow the category sort, so Day (sort 1) comes before Single (sort 2).
        // Hidden stays out of the Day list.
        assertEquals(Arrays.asList(null, "Day", "Single"), new ArrayList<>(all.keySet()));
        assertEquals(Arrays.asList("Day"), names(all, "Day"));

        // With a layout block the top sellers follow the personal ones.
        LinkedHashMap<String, List<Object>> block = listLoader.loadProducts(-98, 5);
        // Top is product 10's top_seller_category_name, which becomes the header of the top
        // sellers.
        assertEquals(Arrays.asList(null, "Top", "Day", "Single"), new ArrayList<>(block.keySet()));
        assertEquals(Arrays.asList("Single A"), names(block, "Top"));
    }

    @Test
    public void aProductIsReadWithItsCategoryAndFields() throws Exception {
        catalogue();
        // Product 13 is read with category 2 from its relation row and with its field taken from
        // the blocks JSON; storable_as_favorite 1 makes it favoritable.
        BaseProduct product = ProductStore.loadProduct(context, 13);
        assertEquals("Day", product.getName());
        assertEquals(2, product.getCategory().getId());
        assertEquals("zone", product.getFieldDefinitions().get(0).getName());
        assertTrue(product.isFavoritable());
        // An id without a row gives null.
        assertNull(ProductStore.getProduct(context, 99));
    }
}
