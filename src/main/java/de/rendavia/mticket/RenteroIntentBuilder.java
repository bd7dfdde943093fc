/*
 * Builds the Intent that opens RenteroActivity. Each screen method puts its arguments into one
 * lazily created Bundle and marks the screen through setAction, and createIntent nests that Bundle
 * under a single data extra. getExtras hands out the live Bundle but flags it as shared, so the
 * next write goes through ensureExtras into a copy and the handed-out Bundle keeps its contents.
 * Every public with method returns this for chaining.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.fragment.receipt.RequestReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTab;
import de.rendavia.mticket.model.cart.CartProduct;

/**
 * Collects extras for RenteroActivity. Each screen method overwrites the screen action, so the
 * last call decides which screen opens.
 */
public final class RenteroIntentBuilder {
    /**
     * Stays null until a with method writes, so a builder with no calls gives null from getExtras
     * and an Intent without the data extra.
     */
    private Bundle extras = null;
    /**
     * Set by getExtras; cleared once ensureExtras has made the copy. For example, getExtras
     * followed by withLoginScreen leaves the returned Bundle with its old action while the builder
     * writes to a new one.
     */
    private boolean extrasShared = false;

    // copies the bundle once it has been handed out, so later changes don't affect it
    private Bundle ensureExtras() {
        if (this.extras == null) {
            this.extras = new Bundle();
        } else if (this.extrasShared) {
            // The Bundle copy constructor is shallow: the two Bundles have separate key mappings
            // but share values such as a CartProduct.
            this.extras = new Bundle(this.extras);
            this.extrasShared = false;
        }
        return this.extras;
    }

    private RenteroIntentBuilder setAction(ScreenAction action) {
        // A null action removes the key instead of storing null; every caller here passes a
        // constant.
        if (action != null) {
            ensureExtras().putSerializable("de.rendavia.mticket.RenteroLibrary.ACTION", action);
        } else {
            ensureExtras().remove("de.rendavia.mticket.RenteroLibrary.ACTION");
        }
        return this;
    }

    public final RenteroIntentBuilder withTicketListTab(TicketListTab tab) {
        // tab must not be null, since its code is read directly.
        ensureExtras().putInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", tab.getCode());
        return setAction(ScreenAction.SHOW_TICKET_LIST_SCREEN);
    }

    public final RenteroIntentBuilder withProduct(CartProduct cartProduct, String origin) {
        ensureExtras().putParcelable(ProductFragment.CART_PRODUCT_ARG, cartProduct);
        ensureExtras().putString("origin", origin);
        return setAction(ScreenAction.SHOW_PRODUCT_SCREEN);
    }

    public final RenteroIntentBuilder withProductId(long productId, String origin) {
        ensureExtras().putLong("product_id", productId);
        // The GUID key is stored with a null value rather than removed, and a cart product put by
        // an earlier withProduct stays in the Bundle.
        ensureExtras().putString(ProductFragment.GUID_ARG, null);
        ensureExtras().putString("origin", origin);
        return setAction(ScreenAction.SHOW_PRODUCT_SCREEN);
    }

    public final RenteroIntentBuilder withFavorite(long favoriteId, String cartProductJson) {
        ensureExtras().putLong(ProductFragment.FAVOURITE_ID_ARG, favoriteId);
        // withProduct puts a Parcelable under this same key; here it holds a JSON string, so the
        // last call decides the value's type.
        ensureExtras().putString(ProductFragment.CART_PRODUCT_ARG, cartProductJson);
        return setAction(ScreenAction.SHOW_PRODUCT_SCREEN);
    }

    public final RenteroIntentBuilder withLoginScreen() {
        return setAction(ScreenAction.SHOW_LOGIN_SCREEN);
    }

    public final RenteroIntentBuilder withReceipt(String basketGuid) {
        ensureExtras().putString(RequestReceiptFragment.ARG_BASKET_GUID, basketGuid);
        return setAction(ScreenAction.SHOW_REQUEST_RECEIPT);
    }

    public final Bundle getExtras() {
        // Only a Bundle that exists is flagged, so handing out null never forces a copy later.
        this.extrasShared = (this.extras != null);

        return this.extras;
    }

    public final Intent createIntent(Context context) {
        Intent intent = new Intent(context, RenteroActivity.class);
        // Going through getExtras flags the Bundle as shared, so builder calls made after
        // createIntent leave the Intent's Bundle unchanged.
        Bundle extras = getExtras();
        if (extras != null) {
            // All arguments travel in one nested Bundle under the DATA key, not as top-level
            // Intent extras.
            intent.putExtra("de.rendavia.mticket.RenteroLibrary.DATA", extras);
        }
        return intent;
    }
}
