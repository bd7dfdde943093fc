/*
 * Builds the info menu from the active backend's support and privacy URLs, with one web-view item
 * for each URL that is set. A backend lacking a URL yields a shorter list, possibly an empty one.
 */
package de.rendavia.mticket.options;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.WebViewOptionItem;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "info" menu: the backend's information pages.
 */
public class InfoOptionFragment extends BaseOptionFragment {

    public static final String TAG = InfoOptionFragment.class.getSimpleName();

    public InfoOptionFragment() {
    }

    @Override
    protected List<BaseOptionItem> createItems() {
        List<BaseOptionItem> items = new ArrayList<>();
        // The backend is looked up on each call, so the items follow whichever backend is active
        // when the view is created.
        addPage(items, R.string.rentero_option_support, BackendManager.getActiveBackend().getSupportUrl());
        addPage(items, R.string.rentero_option_privacy, BackendManager.getActiveBackend().getPrivacyUrl());
        return items;
    }

    private void addPage(List<BaseOptionItem> items, int nameId, String url) {
        // A null URL skips the page; an empty string still adds an item.
        if (url != null) {
            WebViewOptionItem item = new WebViewOptionItem(getActivity());
            item.setName(getString(nameId));
            item.setUrl(url);
            items.add(item);
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.info;
    }
}
