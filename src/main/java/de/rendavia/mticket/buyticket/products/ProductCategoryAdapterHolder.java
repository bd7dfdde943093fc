/*
 * Feeds the category spinner: positions map to the held list of ProductCategory objects, while the
 * shown names come from the category table, read into an id-to-name map each time setCategories
 * runs. The closed spinner and its drop-down both go through bind, each with its own platform
 * layout. positionOf lets a caller select a category by its id.
 */
package de.rendavia.mticket.buyticket.products;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.product.ProductCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The categories of the category spinner, shown by their names (table category).
 */
public class ProductCategoryAdapterHolder extends BaseAdapter {

    private final Context context;
    /**
     * Replaced as a whole by setCategories; the list is held, not copied.
     */
    private List<ProductCategory> categories;
    /**
     * Names of all rows of table category, keyed by category_id; rebuilt on every setCategories.
     */
    private final Map<Integer, String> names = new HashMap<>();

    public ProductCategoryAdapterHolder(Context context, List<ProductCategory> categories) {
        this.context = context;
        setCategories(categories);
    }

    public final void setCategories(List<ProductCategory> categories) {
        this.categories = categories;
        // Cleared first so that an empty list leaves no stale names behind.
        names.clear();
        // With no categories the query is skipped; otherwise the whole table is read, not just the
        // listed ids.
        if (!categories.isEmpty()) {
            Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase()
                    .rawQuery("SELECT category_id, category_name FROM category", null);
            try {
                while (cursor.moveToNext()) {
                    names.put(cursor.getInt(0), cursor.getString(1));
                }
            } finally {
                // Closed in finally so that a failing read does not leave the cursor open.
                cursor.close();
            }
        }
    }

    public final ProductCategory getCategory(int position) {
        return categories.get(position);
    }

    /**
     * @return the position of the category with this id, or -1
     */
    public final int positionOf(int categoryId) {
        // Linear scan where the first match wins; e.g. ids [3, 7, 9] and categoryId 7 give 1.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == categoryId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The category id rather than the position, so the spinner's selected item id is the
        // category id.
        return categories.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        // A category whose id has no row in the table shows empty text, as names.get returns null.
        view.setText(names.get(categories.get(position).getId()));
        return view;
    }
}
