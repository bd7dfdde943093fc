/*
 * Shows the products and favorites tabs in a ViewPager backed by ProductTabsAdapter. onStart
 * restores the last active tab from Prefs and shows the navigation tabs. onStop stores the current
 * tab and hides the navigation tabs again, so tabs are visible only while the fragment is started.
 */
package de.rendavia.mticket.buyticket.products;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.common.Prefs;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rentero.mobile.android.wienerlinien.R;

public class ProductListPagerFragment extends PurchaseBaseFragment {
	
	public static final String TAG = ProductListPagerFragment.class.getSimpleName();
	
    public ProductListPagerFragment() {
		super();
	}

    public ProductListPagerFragment(final ContentFragmentHost contentFragmentHost) {
        super(contentFragmentHost);
    }

    private ViewPager pager;
	private ProductTabsAdapter tabAdapter;
	private ProductTab selectedTab;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreateView( inflater, container, savedInstanceState );
		
		// fragment's root view
		final ViewGroup fragmentView = (ViewGroup) inflater.inflate( R.layout.fragment_productlist_pager, container, false );
		
		// view pager
		this.pager = (ViewPager) fragmentView.findViewById( R.id.rentero_productlist_pager );
		// The child fragment manager nests the tab fragments inside this fragment, and the content
		// host from getConFragment is handed to each tab fragment.
		this.tabAdapter = new ProductTabsAdapter( getActivity(), this.getChildFragmentManager(), getConFragment() );
		// With only two tabs, an offscreen limit of 1 keeps both tab fragments alive while
		// switching between them.
		this.pager.setOffscreenPageLimit( 1 );
		this.pager.setAdapter( this.tabAdapter );
		return fragmentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// restore previously selected tab
        ProductTab tab = ProductTab.fromId(
                Prefs.getInteger(
                        this.getActivity(),
						MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB,
						ProductTab.PRODUCTS.getTabId()
				).intValue()
		);

        // A stored ID that matches no enum constant falls back to the products tab.
        if (tab == null) {
        	tab = ProductTab.PRODUCTS;
		}
		
        // positionOf returns -1 for a tab the adapter does not hold, and the check below then
        // selects the first page.
        int selectedIndex = ((ProductTabsAdapter) this.pager.getAdapter()).positionOf(tab);
		if (selectedIndex < 0) { // invalid ID, default to first tab
			selectedIndex = 0;
		}
		
		getNavigationController().showTabs();
		this.selectedTab = tab;
		this.pager.setCurrentItem(selectedIndex);
	}
	
	@Override
	public void onStop() {
		// store the tab ID so we can restore it later
		int pos = this.pager.getCurrentItem();
        // The tab ID is stored rather than the page index, so the saved choice still maps to the
        // right tab if the tab order changes.
        ProductTab selectedTab = ((ProductTabsAdapter) this.pager.getAdapter()).tabAt(pos);
		Prefs.put(
				this.getActivity(),
				MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB,
				Integer.valueOf(selectedTab.getTabId())
		);
		
		getNavigationController().hideTabs();
		
		super.onStop();
	}

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
