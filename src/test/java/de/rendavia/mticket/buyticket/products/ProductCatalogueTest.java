/*
 * Drives the product catalogue through a real activity. Each test stores its preferences first,
 * then calls open(), which syncs the manifest into the test database, starts the activity, chooses
 * the buy menu item and returns the first product list tab once its list is visible. The pager and
 * controller fields are only set after open() has run. rows() flattens the list's items into names
 * so a whole list can be checked in one assertion, with items that are not products, such as
 * category headers, kept as their strings.
 */
package de.rendavia.mticket.buyticket.products;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.Screens;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.database.TestDatabase;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.request.ShopServerRule;
import de.rendavia.mticket.task.manifest.ManifestSyncTask;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The catalogue of the shop server replacement, opened with the main menu's buy item.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductCatalogueTest {

    /**
     * Each test gets its own instance of the rule; the top seller test uses it to record a
     * purchase before the catalogue opens.
     */
    @Rule
    public final ShopServerRule shop = new ShopServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and null before it runs, as is the controller.
     */
    private ViewPager pager;
    private ActivityController<RenteroActivity> controller;

    private ProductListFragment open() throws Exception {
        // The sync must run before the activity is built, so the tabs, categories and products are
        // already in the test database when the catalogue reads them.
        new ManifestSyncTask(context, TestDatabase.open(context), "en").run();
        controller = Robolectric.buildActivity(RenteroActivity.class).setup();
        RenteroActivity activity = controller.get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.rentero_main_menu_buy));
        // Idling the main looper runs the fragment transaction queued by the menu item; without it
        // the lookup by tag below would return null.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pagerFragment = activity.getSupportFragmentManager().findFragmentByTag(ProductListPagerFragment.TAG);
        pager = (ViewPager) pagerFragment.getView().findViewById(R.id.rentero_productlist_pager);
        // Only the first ProductListFragment among the pager's child fragments is returned; other
        // child types are skipped.
        for (Fragment tab : pagerFragment.getChildFragmentManager().getFragments()) {
            if (tab instanceof ProductListFragment) {
                return loaded((ProductListFragment) tab);
            }
        }
        throw new AssertionError("no product list");
    }

    private static ProductListFragment loaded(ProductListFragment list) throws InterruptedException {
        // Polls until the list view is visible, for at most 400 rounds of 25 ms, about 10 seconds.
        // The sleep lets background loading go on, and idling delivers its posted results. On
        // timeout the list is returned as it is, so the caller's assertions fail instead of the
        // test hanging.
        for (int i = 0; i < 400 && list.productList.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private static List<String> rows(ProductListFragment list) {
        List<String> rows = new ArrayList<>();
        // Products become their names and every other item is cast to String, so an item of any
        // other type throws ClassCastException.
        for (Object item : list.items) {
            rows.add(item instanceof BaseProduct ? ((BaseProduct) item).getName() : (String) item);
        }
        return rows;
    }

    @Test
    public void theTabsAndTheStoredTabAndCategoryAreShown() throws Exception {
        // Stored before open(), so the pager starts on the favourites tab at index 1 and the list
        // starts on category 2.
        Prefs.put(context, MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB, Integer.valueOf(ProductTab.FAVORITES.getTabId()));
        Prefs.put(context, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, Integer.valueOf(2));
        ProductListFragment list = open();
        assertEquals("TICKETS", pager.getAdapter().getPageTitle(0));
        assertEquals("FAVOURITES", pager.getAdapter().getPageTitle(1));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("Passes", "Weekly pass"), rows(list));
        assertEquals(3, list.categoryAdapter.getCount());
        // Category id 2 sits at spinner position 1 among the three entries.
        assertEquals(1, list.categoryAdapter.positionOf(2));
    }

    @Test
    public void aCategoryWithoutProductsFallsBackAndAnotherCanBeChosen() throws Exception {
        // Category 99 has no products, so the list falls back to category 1 and stores that id;
        // the -98 default would show up if nothing were stored.
        Prefs.put(context, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, Integer.valueOf(99));
        ProductListFragment list = open();
        assertEquals(Arrays.asList("Single tickets", "Single ticket", "24-hour ticket"), rows(list));
        assertEquals(1, Prefs.getInt(context, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, -98));

        Spinner spinner = (Spinner) list.getView().findViewById(R.id.spinner_category);
        // Calls the spinner callback directly with position 2 and id 3. The list reloads, so it is
        // awaited again before its rows are read.
        list.onItemSelected(spinner, null, 2, 3);
        assertEquals(Arrays.asList("Extras", "Bike ticket"), rows(loaded(list)));
        assertEquals(3, Prefs.getInt(context, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, -98));
    }

    @Test
    public void aPersonalTopSellerHeadsTheListAndOpensItsProduct() throws Exception {
        Screens.login("anna@example.org", "anna-secret");
        // After the logged-in customer's bike ticket purchase, the first item is a personal top
        // seller for product 301 rather than a category header.
        shop.buyBikeTicket(1, "pm-1");
        ProductListFragment list = open();
        assertEquals(301, ((BasePersonalTopSeller) list.items.get(0)).getProductId());

        list.onItemClick(list.productList, null, 0, 0);
        // The click starts an activity. Feeding that intent back to the same activity as a new
        // intent and idling the looper shows the product fragment there, with the product id in
        // its arguments.
        controller.newIntent(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ProductFragment product = (ProductFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(ProductFragment.logTag);
        assertEquals(301, product.getArguments().getLong("product_id"));
    }
}
