package de.rendavia.mticket.buyticket.products;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.common.ArrayUtils;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Pager adapter for the product tabs. A tab's index in the tabs list is its pager position.
 */
public class ProductTabsAdapter extends FragmentPagerAdapter {
	
	private static final String TAG = ProductTabsAdapter.class.getSimpleName();
	
	/**
	 * Listing of tabs managed by this adapter.
	 */
	private final ArrayList<ProductTab> tabs = new ArrayList<>();
	
	/**
	 * The context to resolve string resources.
	 */
	private final Context context;
	
	private final ContentFragmentHost host;
	
	/**
	 * Creates a new pager for the products views.
	 *
	 * @param context  The context to resolve string resources, never {@code null}
	 * @param fm       The fragment manager. The pager uses the fragment manager to display the fragment pages. Never {@code null}.
	 * @param host     The host passed to the tab fragments.
	 */
	public ProductTabsAdapter(Context context, FragmentManager fm, ContentFragmentHost host) {
		super(fm);
		this.context = context;
		this.host = host;
		
		// initialize tabs
			this.tabs.add(ProductTab.PRODUCTS);
			// This order sets the page positions and what positionOf and tabAt return.
			this.tabs.add(ProductTab.FAVORITES);
	}
	
	/**
	 * Creates new fragment for a specific tab.
	 */
	@Override
	public Fragment getItem(int position) {
		
		// FragmentPagerAdapter asks for a page only when its fragment is not already in the
		// fragment manager, so this creates new instances.
		ProductTab tab = this.tabs.get(position);
		
		PurchaseBaseFragment tabContent;
		switch (tab) {
			case PRODUCTS:
				tabContent = new ProductListFragment(this.host);
				break;
				
			case FAVORITES:
                tabContent = new FavoritesFragment(this.host);
				break;
				
			default:
				// internal inconsistency!
				throw this.unknownTabError(tab);
		}
		
		return tabContent;
	}
	
	/**
	 * Returns the number of tabs managed by this adapter.
	 */
	@Override
	public int getCount() {
		return this.tabs.size();
	}
	
	/**
	 * Returns the label to be used as title for the tab.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		
		ProductTab tab = this.tabs.get(position);
		
		final String title;
		switch (tab) {
			case PRODUCTS:
				title = this.getTabLabel(R.string.tab_name_products);
				break;
				
			case FAVORITES:
				title = this.getTabLabel(R.string.tab_name_favorites);
				break;
				
			default:
				// internal inconsistency!
				throw this.unknownTabError(tab);
		}
		
		return title;
	}
	
	/**
	 * Resolves the upper-case text label for a tab by ID.
	 *
	 * @param resID The text resource ID for the label
	 */
	private String getTabLabel(int resID) {
		// Upper-cased with German rules whatever the device locale is.
		return this.context.getString(resID).toUpperCase(Locale.GERMANY);
	}
	
	public final int positionOf(ProductTab tab) {
		return this.tabs.indexOf(tab);
	}
	
	public final ProductTab tabAt(int position) {
		return this.tabs.get(position);
	}
	
	/**
	 * Returned, not thrown, so the callers can write throw and the switch still sees a definite
	 * exit. The message lists the tab, the configured tabs, the tabs the switches know and all
	 * enum values.
	 */
	private IllegalStateException unknownTabError(ProductTab tab) {
		final String message =
				"tab=" + ProductTabsAdapter.describeTab(tab) +
						" tabs=" + ProductTabsAdapter.describeTabs(this.tabs) +
						" known=" + ProductTabsAdapter.describeTabs(ArrayUtils.toList(new ProductTab[]{ProductTab.PRODUCTS, ProductTab.FAVORITES})) +
						" enumValues=" + ProductTabsAdapter.describeTabs(Arrays.asList(ProductTab.values()));
		
		return new IllegalStateException(message);
	}
	
	//region --- Debugging ---
	
	private static String describeTabs(List<ProductTab> tabs) {
		
		StringBuilder sb = new StringBuilder("[");
		for (ProductTab tab : tabs) {
			
			// A length above 1 means an entry already follows the opening bracket.
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(ProductTabsAdapter.describeTab(tab));
		}
		
		return sb.append("]").toString();
	}
	
	private static String describeTab(ProductTab tab) {
		if (tab == null) {
			return "null";
		} else {
			// The identity hash tells apart instances whose names and ids match.
			return "Tab@" + System.identityHashCode(tab)
					+ "{" + tab.toString() + "(" + tab.getTabId() + ")}";
		}
	}
	//endregion
}
