/*
 * Backs the product list with one flat list in which a String is a category header row and any
 * other object is a product row. fillItems flattens a map of header to rows into that list.
 * getView then draws headers bold, and product rows with name and info, loading a top seller's
 * product from ProductStore by its id. The list is shared with the caller, so rows added later
 * show once the adapter is told its data changed.
 */
package de.rendavia.mticket.buyticket.products;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.storage.product.ProductStore;

import java.util.List;
import java.util.Map;

/**
 * Rows of the product list: category headers (String), products and personal top sellers.
 */
public class ProductAdapterHolder extends BaseAdapter {

    private final Activity activity;
    private final List<Object> items;

    public ProductAdapterHolder(Activity activity, List<Object> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Adds each header of the map (none for the key null) followed by its rows.
     */
    public static void fillItems(List<Object> items, Map<String, List<Object>> map) {
        // Headers come in the map's iteration order, so the caller's map type sets the category
        // order; e.g. an insertion-ordered map {"Single": [a, b], null: [c]} gives "Single", a, b,
        // c.
        for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
            if (entry.getKey() != null) {
                items.add(entry.getKey());
            }
            items.addAll(entry.getValue());
        }
    }

    /**
     * The rows of a list shown inside a layout block; the block brings its own frame.
     */
    public static void fillBlockItems(List<Object> items, Map<String, List<Object>> map, int layoutBlockId) {
        fillItems(items, map);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a header and type 1 a product row; two types keep the list from recycling a
        // header view into a product row, which the casts in getView rely on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof String ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only product rows can be tapped; header rows are disabled.
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof String) {
            // convertView is only handed back for the same view type, so here it is always a
            // header TextView.
            TextView header = (TextView) (convertView != null ? convertView : LayoutInflater.from(activity)
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setText((String) item);
            return header;
        }
        View row = convertView != null ? convertView : LayoutInflater.from(activity)
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        // Anything that is neither a String nor a BaseProduct is cast to BasePersonalTopSeller,
        // and any other type throws ClassCastException. A top seller whose product is not found
        // shows empty texts.
        BaseProduct product = item instanceof BaseProduct ? (BaseProduct) item
                : ProductStore.loadProduct(activity, ((BasePersonalTopSeller) item).getProductId());
        ((TextView) row.findViewById(android.R.id.text1)).setText(product != null ? product.getName() : null);
        ((TextView) row.findViewById(android.R.id.text2)).setText(product != null ? product.getProductInfo() : null);
        return row;
    }
}
