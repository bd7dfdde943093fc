/*
 * Reads the cart-product column of the product_presets row whose identifier matches, parses its
 * JSON into a CartProduct wrapped as a Preset, and loads the product that this cart line names.
 * resolve must run first; getPreset and getProduct return null until then.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseHelper;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.storage.product.ProductStore;
import de.rendavia.mticket.storage.product.PresetColumns;
import de.rendavia.mticket.util.GsonProvider;

/**
 * Finds the product preset (table product_presets) of a host app's identifier and its product.
 */
public class SimpleProductResolver {

    private final Context context;
    private final String identifier;
    private BaseProduct product;
    private Preset preset;

    public SimpleProductResolver(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
    }

    /**
     * @return false when no preset has the identifier or its product is unknown
     */
    public boolean resolve() {
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query("product_presets",
                new String[]{PresetColumns.CART_PRODUCT.columnName}, PresetColumns.IDENTIFIER + " = ?",
                new String[]{identifier}, null, null, null);
        try {
            // An early return still closes the cursor through the finally block, and if several
            // rows match only the first is read.
            if (!cursor.moveToFirst()) {
                return false;
            }
            // The column holds a CartProduct as JSON text, which is parsed with the shared Gson.
            preset = new Preset(GsonProvider.getGson().fromJson(cursor.getString(0), CartProduct.class));
        } finally {
            cursor.close();
        }
        // The preset stays set even when its product id finds no product, so getPreset can be
        // non-null after resolve has returned false.
        product = ProductStore.loadProduct(context, preset.getCartProduct().getProductId());
        return product != null;
    }

    public BaseProduct getProduct() {
        return product;
    }

    public Preset getPreset() {
        return preset;
    }

    /**
     * A preset: the cart line with the preset values.
     */
    public static final class Preset {

        private final CartProduct cartProduct;

        Preset(CartProduct cartProduct) {
            this.cartProduct = cartProduct;
        }

        public CartProduct getCartProduct() {
            return cartProduct;
        }
    }
}
