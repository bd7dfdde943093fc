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
    private Bundle extras = null;
    private boolean extrasShared = false;

    // copies the bundle once it has been handed out, so later changes don't affect it
    private Bundle ensureExtras() {
        if (this.extras == null) {
            this.extras = new Bundle();
        } else if (this.extrasShared) {
            this.extras = new Bundle(this.extras);
            this.extrasShared = false;
        }
        return this.extras;
    }

    private RenteroIntentBuilder setAction(ScreenAction paramScreenAction) {
        if (paramScreenAction != null) {
            ensureExtras().putSerializable("de.rendavia.mticket.RenteroLibrary.ACTION", paramScreenAction);
        } else {
            // A null action removes any earlier action instead of storing null.
            ensureExtras().remove("de.rendavia.mticket.RenteroLibrary.ACTION");
        }
        return this;
    }

    public final RenteroIntentBuilder withTicketListTab(TicketListTab paramTicketListTab) {
        // paramTicketListTab must not be null, since its code is read directly.
        ensureExtras().putInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", paramTicketListTab.getCode());
        return setAction(ScreenAction.SHOW_TICKET_LIST_SCREEN);
    }

    public final RenteroIntentBuilder withProduct(CartProduct paramC, String paramString) {
        ensureExtras().putParcelable(ProductFragment.CART_PRODUCT_ARG, paramC);
        ensureExtras().putString("origin", paramString);
        return setAction(ScreenAction.SHOW_PRODUCT_SCREEN);
    }

    public final RenteroIntentBuilder withProductId(long paramLong, String paramString) {
        ensureExtras().putLong("product_id", paramLong);
        ensureExtras().putString(ProductFragment.GUID_ARG, null);
        ensureExtras().putString("origin", paramString);
        return setAction(ScreenAction.SHOW_PRODUCT_SCREEN);
    }

    public final RenteroIntentBuilder withProductKey(long paramLong, String paramString) {
        ensureExtras().putLong(ProductFragment.FAVOURITE_ID_ARG, paramLong);
        ensureExtras().putString(ProductFragment.CART_PRODUCT_ARG, paramString);
        return setAction(ScreenAction.SHOW_PRODUCT_SCREEN);
    }

    public final RenteroIntentBuilder withLoginScreen() {
        return setAction(ScreenAction.SHOW_LOGIN_SCREEN);
    }

    public final RenteroIntentBuilder withReceipt(String paramString) {
        ensureExtras().putString(RequestReceiptFragment.ARG_BASKET_GUID, paramString);
        return setAction(ScreenAction.SHOW_REQUEST_RECEIPT);
    }

    public final Bundle getExtras() {
        // Returns null when no method has added extras. Only a bundle that actually exists is
        // marked as shared.
        this.extrasShared = (this.extras != null);

        return this.extras;
    }

    public final Intent createIntent(Context paramContext) {
        Intent localIntent = new Intent(paramContext, RenteroActivity.class);
        Bundle localBundle = getExtras();
        // Without extras, the intent carries no DATA bundle and therefore no screen action.
        if (localBundle != null) {
            localIntent.putExtra("de.rendavia.mticket.RenteroLibrary.DATA", localBundle);
        }
        return localIntent;
    }
}
