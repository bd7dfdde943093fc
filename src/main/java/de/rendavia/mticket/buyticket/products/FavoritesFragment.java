/*
 * Shows the saved favourites of the active backend in a list built in code, with a centred text
 * when there are none. loadFavorites queries the ids ordered by name, loads each Favorite through
 * FavoriteStore and fills the favorites list and the adapter in the same order, so a row position
 * indexes both. A local broadcast receiver, registered with the view and removed with it, reloads
 * the list on FavoriteStore.ACTION_CHANGED. A tap replaces this screen with a ProductFragment for
 * the chosen favourite.
 */
package de.rendavia.mticket.buyticket.products;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.PurchaseBaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.fragment.content.ContentFragmentHost;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.store.local.FavoriteStore;
import de.rendavia.mticket.storage.product.FavoriteColumns;
import de.rendavia.mticket.storage.product.FavoriteIdColumn;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourites tab: the saved favourites of the active backend by name; a tap opens the product with
 * the favourite's values. Reloads when favourites are saved.
 */
public class FavoritesFragment extends PurchaseBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Kept parallel to the adapter's names: index i of both refers to the same favourite.
     */
    private final List<Favorite> favorites = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Lives as long as the fragment, but is registered once per view, in onCreateView.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFavorites();
        }
    };

    public FavoritesFragment() {
    }

    public FavoritesFragment(ContentFragmentHost contentFragmentHost) {
        super(contentFragmentHost);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        ListView list = new ListView(getContext());
        TextView empty = new TextView(getContext());
        empty.setText(R.string.favorites_empty);
        empty.setGravity(Gravity.CENTER);
        root.addView(list);
        root.addView(empty);
        // The empty text shows only while the adapter has no rows.
        list.setEmptyView(empty);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Filled once directly; later changes arrive through the receiver.
        loadFavorites();
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(changeReceiver, new IntentFilter(FavoriteStore.ACTION_CHANGED));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a recreated view does not leave a second
        // receiver registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
        super.onDestroyView();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    final void loadFavorites() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
        FavoriteStore store = new FavoriteStore(getContext(), dbHelper);
        // Only the id column is fetched, filtered by the active backend's id; the store then loads
        // each row in full.
        Cursor cursor = dbHelper.getReadableDatabase().query("favorite", new String[]{FavoriteIdColumn.ID},
                FavoriteColumns.BACKEND_KEY.columnName + " = ?",
                new String[]{BackendManager.getActiveBackend().getBackendId()}, null, null,
                FavoriteColumns.FAVORITE_NAME.columnName);
        // Both collections are cleared together before refilling, which keeps their positions
        // aligned.
        favorites.clear();
        adapter.clear();
        try {
            while (cursor.moveToNext()) {
                Favorite favorite = store.load(cursor.getLong(0));
                favorites.add(favorite);
                adapter.add(favorite.getName());
            }
        } finally {
            // Closed in finally, so a failing load still releases the cursor.
            cursor.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductFragment productFragment = new ProductFragment(getConFragment(), favorites.get(position));
        // Uses replaceFragment rather than the back-stack variant that startFragment uses, and
        // sets no target fragment.
        getEosFragmentManager().replaceFragment(productFragment, ProductFragment.logTag);
    }
}
