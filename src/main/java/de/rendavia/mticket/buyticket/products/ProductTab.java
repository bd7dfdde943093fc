package de.rendavia.mticket.buyticket.products;

/**
 * The product tab. A tab always has a backing tab ID, which is stored in the preferences.
 *
 */
public enum ProductTab {

	/**
	 * The tab displaying all the bookable products.
	 */
	PRODUCTS( 0 ),

	/**
	 * The tab displaying favorites.
	 */
	FAVORITES( 1 );

	/**
	 * Stored in preferences, so each value must stay unique and unchanged, or saved selections
	 * will point to another tab.
	 */
	private final int tabId;

	private ProductTab( int tabId ) {
		this.tabId = tabId;
	}

	/**
	 * Gets a tab by the tab ID. Returns {@code null} if not found.
	 * <p>
	 * The inverse function is {@link #getTabId()}. If you want to ensure that a tab is always
	 * returning a valid enum use the generated method {@link #valueOf(String)}.
	 *
	 * @param tabId The ID for the tab.
	 * @return The found, {@code null} otherwise.
	 */
	public static ProductTab fromId( int tabId ) {

        ProductTab ret = null;

		// Linear search over the values; the first match wins and unknown ids return null.
		for ( ProductTab tab : values() ) {
			if ( tab.tabId == tabId ) {
				ret = tab;
				break;
			}
		}

		return ret;
	}

	/**
	 * Gets the backing tab ID, a unique identifier of the tab, which is persisted in the
	 * preferences to restore the last active tab.
	 *
	 * @return Returns the numerical ID.
	 */
	public final int getTabId() {
		return this.tabId;
	}
}
