/*
 * Shows the product list, with an optional category filter spinner and an optional layout block
 * around the list that is picked by the active backend. Loading runs through ProductLoadTask,
 * which writes straight into this fragment's package-visible fields: items, categories,
 * selectedCategoryId, productHash, the two adapters and the progress views. These fields are
 * therefore state shared by the two classes. The chosen category and the product hash are kept in
 * Prefs, and onCreateView compares them with the values held in memory to decide between reloading
 * and reusing the items. A finished product sync starts a reload, and the refresh action starts a
 * manifest sync. Inline dashboard messages appear in a panel, and their link callbacks open an
 * information page or a view intent.
 */
package de.rendavia.mticket.buyticket.products;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.MessageDialog;
import de.rendavia.mticket.MessagesListener;
import de.rendavia.mticket.ProductSyncListener;
import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.ResultCallback;
import de.rendavia.mticket.SessionHelper;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.bootstrap.RenteroLibrary;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.common.ServerClock;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.fragment.web.info.InformationFragment;
import de.rendavia.mticket.model.message.DashboardItem;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.analytics.Analytics;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.util.ResourceUtil;
import de.rendavia.mticket.view.ThemeButton;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ProductListFragment extends PurchaseBaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ResultCallback, MessagesListener, ProductSyncListener {
    private static final String PAGE_ARG = ProductListFragment.class.getName() + ".PAGE";
    public static final String TAG = ProductListFragment.class.getSimpleName();
    ListView productList;
    TextView progressText;
    View emptyView;
    ProductAdapterHolder productAdapter;
    private Spinner categorySpinner;
    ProductCategoryAdapterHolder categoryAdapter;
    View categoryGroup;
    private LinearLayout messagesPanel;
    private AsyncTask<?, ?, ?> loadTask;
    private TextView lastUpdatedText;
    /**
     * Backing list of productAdapter. It is created once per fragment instance, so it survives
     * view recreation, and onCreateView can show it again without loading. ProductLoadTask clears
     * and refills it in place, so the adapter keeps pointing at the same list.
     */
    final List<Object> items;
    /**
     * Starts at -98, which is also the Prefs default on restore and the value onNothingSelected
     * resets to. While it holds -98, selectCategory leaves the spinner untouched.
     */
    int selectedCategoryId;
    List<ProductCategory> categories;
    /**
     * -1 means the list goes straight into the container. Any other value wraps the list in the
     * backend's layout block and is passed to ProductListLoader.loadProducts and
     * ProductAdapterHolder.fillBlockItems.
     */
    int layoutBlockId;
    /**
     * Snapshot of the PRODUCT_HASH preference, taken by ProductLoadTask after each completed load.
     * onCreateView reloads when the stored hash no longer matches it.
     */
    String productHash;
    private String headline;

    public ProductListFragment() {
        items = new ArrayList<>();
        selectedCategoryId = -98;
        categories = Collections.emptyList();
        layoutBlockId = -1;
    }

    public ProductListFragment(ContentFragmentHost contentFragmentHost) {
        super(contentFragmentHost);
        items = new ArrayList<>();
        selectedCategoryId = -98;
        categories = Collections.emptyList();
        layoutBlockId = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int inflationAreaViewId = R.id.rentero_layoutblock_inflation_area;
        final int headLineViewId = R.id.rentero_layoutblock_headLine;
        setHasOptionsMenu(true);

        final View listLayout = inflater.inflate(R.layout.fragment_productlist, container, false);
        final ViewGroup listContainerView = (ViewGroup) listLayout.findViewById(R.id.rentero_productlist_container);
        // The ListView is built in code so that it can be placed either inside a layout block's
        // inflation area or directly in the list container.
        productList = new ListView(this.getContext());
        if (this.layoutBlockId != -1) {
            final Backend activeBackend = BackendManager.getActiveBackend();
            String resourceName = activeBackend.getLayoutBlock();
            // getIdentifier yields 0 when the backend's layout name does not resolve, and then the
            // default block layout is used instead.
            int layoutBlock = ResourceUtil.getIdentifier(getResources(), resourceName, "layout");
            if (layoutBlock == 0) {
                resourceName = "rentero_layoutblock_default";
                layoutBlock = ResourceUtil.getIdentifier(getResources(), resourceName, "layout");
            }
            // A view with the layout's resource ID already inside the container is reused.
            // Otherwise the layout is inflated and appended, so a recreated view gets exactly one
            // block.
            ViewGroup blockLayout = (ViewGroup) listContainerView.findViewById(layoutBlock);
            if (blockLayout == null) {
                final LayoutInflater fragmentInflater = LayoutInflater.from(this.getContext());
                blockLayout = (ViewGroup) fragmentInflater.inflate(layoutBlock, null, false);
                listContainerView.addView(blockLayout);
            }
            ViewGroup inflationArea = (ViewGroup) blockLayout.findViewById(inflationAreaViewId);
            blockLayout.findViewById(headLineViewId);
            // The block layout must contain a view with the inflation-area ID, or this line throws
            // a NullPointerException.
            inflationArea.addView(productList);
        } else {
            listContainerView.addView(productList);
        }
        productList.setFooterDividersEnabled(false);

        emptyView = listLayout.findViewById(R.id.empty);
        progressText = (TextView) listLayout.findViewById(R.id.rentero_progressbar_big_text);
        productList.setOnItemClickListener(this);

        lastUpdatedText = (TextView) listLayout.findViewById(R.id.rentero_listview_footer);

        categorySpinner = (Spinner) listLayout.findViewById(R.id.spinner_category);
        categoryGroup = listLayout.findViewById(R.id.grp_category);
        // On first creation categories is still the empty list. On a recreated view it holds the
        // categories from the last load, so the spinner is filled again without a reload.
        categoryAdapter = new ProductCategoryAdapterHolder(getContext(), categories);
        categorySpinner.setAdapter(categoryAdapter);

        messagesPanel = (LinearLayout) listLayout.findViewById(R.id.messages_panel);

        final ThemeButton vouchersButton = (ThemeButton) listLayout.findViewById(R.id.rentero_product_voucher_button);
        BackendManager.getActiveBackend();
        Backend.isVoucherButtonEnabled();
        vouchersButton.setVisibility(View.GONE);

        // The adapter shares the items list that ProductLoadTask fills, so that task only has to
        // call notifyDataSetChanged.
        productAdapter = new ProductAdapterHolder(getActivity(), items);
        productList.setAdapter(productAdapter);
        // Registered on each view creation but removed only in onDestroy, not in onDestroyView.
        RenteroLibrary.addProductSyncListener(this);
        final String productHash = Prefs.getString(this.getContext(), MobileShopPrefKey.PRODUCT_HASH, null);
        final int selectedCategoryId = Prefs.getInt(this.getContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, -98);
        // Reload when the stored category differs, when no items are held yet, or when the stored
        // hash differs from the one recorded after the last load. On first creation items is
        // empty, so a load always starts. Otherwise the earlier items and categories are shown
        // again without a task.
        if (!(this.selectedCategoryId == selectedCategoryId) || items.isEmpty() || !this.productHash.equals(productHash)) {
            this.selectedCategoryId = selectedCategoryId;
            loadProducts();
        } else {
            showProductList();
            categoryGroup.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);
        }
        categorySpinner.setOnItemSelectedListener(this);
        return listLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with removeMessagesListener in onStop, so message callbacks arrive only while the
        // fragment is started.
        RenteroLibrary.addMessagesListener(this);

        // The header progress indicator starts out reflecting whether a manifest sync is already
        // running.
        final boolean isSyncRunning = ManifestSyncService.isRunning( getActivity() );
        updateHeader( isSyncRunning );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The inline message is rebound on every resume. It is also rebound when
        // refreshLaunchMessages is called.
        loadInlineDashboard();
    }

    private void loadInlineDashboard() {
        SessionHelper sessionHelper = SessionHelper.getInstance();
        List<DashboardItem> inlineMessages = sessionHelper.filterMessages(getContext(), "inline_dashboard");

        // Only the first message of the "inline_dashboard" filter is shown. A null or empty result
        // hides the panel.
        if (inlineMessages == null || inlineMessages.size() == 0) {
            messagesPanel.setVisibility(View.GONE);

        } else {
            messagesPanel.setVisibility(View.VISIBLE);

            MessageDialog messageDialog = new MessageDialog();
            // The listener is this fragment, so the dialog's callbacks reach onComplete,
            // onWebAction, onStoreAction and the other handlers below.
            messageDialog.setListener(ProductListFragment.this);
            messageDialog.bindMessage(getContext(), inlineMessages.get(0), messagesPanel);
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onDestroyView() {
        // ProductLoadTask updates this fragment's views when it finishes. AsyncTask skips
        // onPostExecute for a cancelled task, so cancelling here keeps it away from the destroyed
        // views.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        RenteroLibrary.removeMessagesListener( this );

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
		RenteroLibrary.removeProductSyncListener( this );

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.productlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The progress indicator is shown before the sync starts. onProductSyncFinished or
        // onProductSyncFailed then hides it again.
        if (item.getItemId() == R.id.action_refresh) {

            updateHeader(true);
            RenteroLibrary.syncManifest(getActivity(), false, true);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setProgressVisible(false);
        // A headline set through setHeadline takes priority over the default tickets title.
        if (headline != null) {
            getNavigationController().setTitle(headline);
        } else {
            getNavigationController().setTitleResource(R.string.headline_tickets);
        }
        getNavigationController().update();
    }

    public final void setHeadline(String headline) {
        this.headline = headline;
        // The navigation controller may not exist yet. The stored headline is then applied later
        // by setupNavigation.
        if (getNavigationController() != null) {
            getNavigationController().setTitle(headline);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items are BaseProduct or BasePersonalTopSeller entries. A click on any other
        // item type is only logged.
        if (parent == productList) {
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof BaseProduct) {
                int productId = ((BaseProduct) item).getId();
                Analytics.getInstance();
                // A regular product opens ProductFragment in place through the activity's fragment
                // controller, tagged with origin "direct".
                ProductFragment productFragment = new ProductFragment(this.getConFragment(), productId, null);
                productFragment.initArguments().putString("origin", "direct");
                this.mActivity.getFragmentController().replaceFragment(productFragment, ProductFragment.logTag);
            } else if (item instanceof BasePersonalTopSeller) {
                BasePersonalTopSeller topSeller = (BasePersonalTopSeller) item;
                RenteroIntentBuilder intentBuilder = new RenteroIntentBuilder();
                Analytics.getInstance();
                // A personal top seller is opened through an intent carrying its product ID and
                // "personal_topseller". FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it
                // is already on top.
                Intent intent = intentBuilder.withProductId(topSeller.getProductId(), "personal_topseller").createIntent(getActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                Logger.log(ProductListFragment.TAG, "showFavorites: non-BaseProduct or BasePersonalTopSeller clicked: item=" + item);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == categorySpinner) {
            int categoryId = categoryAdapter.getCategory(position).getId();
            // When the selected ID equals the current one, nothing is saved or loaded. After a
            // load, ProductLoadTask updates selectedCategoryId before calling selectCategory, so
            // the spinner callback that follows lands here and starts no second load.
            if (categoryId != selectedCategoryId) {
                selectedCategoryId = categoryId;
                Prefs.put(this.getContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, Integer.valueOf(selectedCategoryId));
                loadProducts();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        selectedCategoryId = -98;
    }
	
	private void updateHeader(boolean isSyncRunning) {

        // When the fragment is not visible, the progress indicator and the last-updated text are
        // left as they are.
        if ( !isVisible() ) {
            return;
        }

		getNavigationController().setProgressVisible( isSyncRunning );

		// last synced text
		TextView tv = lastUpdatedText;

		final Calendar cal = Calendar.getInstance();
		final long serverTimeMillis = ServerClock.getCurrentTimeMillis( getActivity().getApplicationContext() );
		final String text;
		// A negative server time shows the never-updated text. Otherwise the time is formatted as
		// day.month.year followed by the 24-hour hour and minute.
		if ( serverTimeMillis >= 0 ) {
			cal.setTimeInMillis( serverTimeMillis );
			text = getResources().getString( R.string.last_updated_at ) + String.format( " %td.%tm.%tY %tR", cal, cal, cal, cal );
		} else {
			text = getResources().getString( R.string.never_updated );
		}
		tv.setText( text );
	}

	@Override
	public void onProductSyncFinished() {
		updateHeader( false );
		// A finished sync may have changed the stored products, so the list is reloaded. A failed
		// sync only switches from the progress view back to the list.
		loadProducts();
	}

	@Override
	public void onProductSyncFailed( int error ) {
		updateHeader( false );
		showProductList();
	}

    private void loadProducts() {
        // Only one load runs at a time. The previous task is cancelled, so its result cannot
        // overwrite the newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        this.loadTask = new ProductLoadTask(this, selectedCategoryId).execute(new Void[0]);
    }
	
	/**
	 * show the product list instead of a progress bar
	 */
	final void showProductList() {
		emptyView.setVisibility( View.GONE );
		productList.setVisibility( View.VISIBLE );
	}

    public final void selectCategory(int categoryId) {
        // A position below zero means the category is not in the adapter, and the spinner is then
        // left unchanged.
        if (selectedCategoryId != -98) {
            int position = categoryAdapter.positionOf(categoryId);
            if (position >= 0) {
                categorySpinner.setSelection(position);
            }
        }
    }

    /**
     * Sets the layout block used to display the product list; -1 shows the plain list.
     * @param layoutBlockId
     *  ID of the layout block, or -1
     */
    public final void setLayoutBlock(int layoutBlockId) {
        this.layoutBlockId = layoutBlockId;
    }

    @Override
    public final void onComplete() {
        // The panel is null until onCreateView has run.
        if (messagesPanel != null) {
            messagesPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onWebAction(String target) {
        // The web action is handled like an error link and opens the information page. The store
        // action below is handled like a message link and opens a view intent.
        onError(target);
    }

    @Override
    public final void onStoreAction(String target) {
        onMessage(target);
    }

    @Override
    public final void onError(String link) {
        // A null link only shows a short toast.
        if (link != null) {
            Activity activity = getActivity();
            // Showing the information page needs the RenteroActivity content navigator. Any other
            // host activity throws.
            if (!(activity instanceof RenteroActivity)) {
                throw new IllegalStateException("Couldn't perform Action without RenteroActivity");
            }
            RenteroActivity renteroActivity = (RenteroActivity) activity;
            String headline = renteroActivity.getResources().getString(R.string.headline_information);
            renteroActivity.getFragmentController().navigateTo(new InformationFragment(link, headline),
                    null, true, InformationFragment.TAG);
        } else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onMessage(String link) {
        if (link != null) {
            final Intent activityIntent = new Intent(Intent.ACTION_VIEW);
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // parsed URI.
            activityIntent.setData(Uri.parse(link));
            startActivity(activityIntent);
        } else {
            Toast.makeText(getContext(), "Link Uri ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void refreshLaunchMessages() {
        // Lets the message source rebind the inline panel without waiting for the next onResume.
        loadInlineDashboard();
    }
}
