/*
 * Loads product categories and products from the database off the main thread for a
 * ProductListFragment, then writes the results straight into that fragment's fields and views.
 * onPreExecute swaps the list for the progress view, and doInBackground picks the category that
 * will actually be shown and loads its products. onPostExecute either keeps the progress view with
 * a sync message, when nothing was loaded while a manifest sync runs, or fills the items and the
 * category spinner. In that second case it also persists the chosen category and records the
 * current product hash.
 */
package de.rendavia.mticket.buyticket.products;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.loader.product.ProductCategoryLoader;
import de.rendavia.mticket.loader.product.ProductListLoader;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ProductLoadTask extends AsyncTask {
    private final String TAG = ProductLoadTask.class.getSimpleName();
    private List<ProductCategory> categories;
    private final Context context;
    private int categoryId;
    final ProductListFragment fragment;
    private long startTime;

    public ProductLoadTask(ProductListFragment fragment, int categoryId) {
        this.fragment = fragment;
        // The fragment must be attached when the task is built, because getActivity is
        // dereferenced here. The application context is then used for the loaders and Prefs.
        this.context = fragment.getActivity().getApplicationContext();
        this.categoryId = categoryId;
    }

    @Override
    protected void onPreExecute() {
        this.fragment.productList.setVisibility(View.GONE);
        this.fragment.progressText.setText(R.string.progress_productlist_load);
        this.fragment.emptyView.setVisibility(View.VISIBLE);
        this.startTime = System.currentTimeMillis();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // A task cancelled before it starts returns null without touching the database.
        if (!isCancelled()) {

            final List<ProductCategory> categories =
                    new ProductCategoryLoader(context, DatabaseHelper.getInstance(context))
                            .loadCategories(-98, true);
            // keep the requested category if it has products, else fall back to the first one that has
            int categoryId = -98;
            // Keeps the requested category if it has products, otherwise takes the first category
            // with products, otherwise leaves -98. Example: categories 3 (0 products), 5 (4
            // products) and 7 (2 products) with request 7: category 5 sets 5, then 7 matches and
            // wins. With request 3 the result is 5.
            Iterator<ProductCategory> it = categories.iterator();
            while (true) {
                if (it.hasNext()) {
                    ProductCategory category = it.next();
                    if (category.getProductCount() > 0) {
                        if (category.getId() == this.categoryId) {
                            categoryId = this.categoryId;
                            break;
                        } else if (categoryId == -98) {
                            categoryId = category.getId();
                        }
                    }
                } else {
                    break;
                }
            }
            this.categoryId = categoryId;
            ProductListLoader productLoader
                    = new ProductListLoader(this.context, DatabaseHelper.getInstance(this.context));
            this.categories = categories;
            // The result is read in onPostExecute as a LinkedHashMap and passed to the
            // ProductAdapterHolder fill methods.
            return productLoader.loadProducts(categoryId, this.fragment.layoutBlockId);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object products) {

        LinkedHashMap map = (LinkedHashMap) products;

        if (!isCancelled()) {
            // When nothing loaded and a manifest sync is still running, the progress view stays up
            // with the sync text. The fragment's onProductSyncFinished then starts a fresh load.
            if (map.size() == 0 && ManifestSyncService.isRunning(this.fragment.getActivity())) {
                fragment.productList.setVisibility(View.GONE);
                this.fragment.progressText.setText(R.string.progress_productlist_sync);
                this.fragment.emptyView.setVisibility(View.VISIBLE);
            } else {
                fragment.showProductList();
                // Cleared and refilled in place, because productAdapter holds this same list
                // object.
                fragment.items.clear();
                if (fragment.layoutBlockId != -1) {
                    ProductAdapterHolder.fillBlockItems(fragment.items, map, fragment.layoutBlockId);
                } else {
                    BackendManager.getActiveBackend();
                    Backend.usesFlatProductList();
                    ProductAdapterHolder.fillItems(fragment.items, map);
                }

                fragment.productAdapter.notifyDataSetChanged();

                // categories
                this.fragment.categoryGroup.setVisibility(this.categories.isEmpty() ? View.GONE : View.VISIBLE);
                fragment.categories = this.categories;
                fragment.categoryAdapter.setCategories(this.categories);
                fragment.categoryAdapter.notifyDataSetChanged();
                // When the fallback picked a different category, it is persisted, so the next
                // onCreateView comparison matches and does not reload.
                if (fragment.selectedCategoryId != this.categoryId) {
                    fragment.selectedCategoryId = this.categoryId;
                    Prefs.put(
                            this.context,
                            MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID,
                            Integer.valueOf(fragment.selectedCategoryId)
                    );
                }
                // Called after selectedCategoryId is updated, so the spinner callback it triggers
                // sees no change and starts no further load.
                fragment.selectCategory(fragment.selectedCategoryId);
                // Recorded so onCreateView can tell whether the stored products changed since this
                // load.
                fragment.productHash = Prefs.getString(
                        fragment.getActivity(), MobileShopPrefKey.PRODUCT_HASH, "");
            }
        }
    }
}
