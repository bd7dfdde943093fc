/*
 * Request body for adding a payment type, created with only the type id; redirectUri is not set
 * here and is read back as a Uri.
 */
package de.rendavia.mticket.model.payment;

import android.net.Uri;
import android.os.Parcelable;

import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;

/**
 * Body of adding a payment: {"id"} of the payment type to add, {"redirectUri"}, where the
 * provider's page returns to.
 */
public class PaymentAddBody extends JsonParcelable {

    public static final Parcelable.Creator<PaymentAddBody> CREATOR = new JsonCreator<>(PaymentAddBody.class);

    private String id;
    private String redirectUri;

    public PaymentAddBody(String id) {
        this.id = id;
    }

    public Uri getRedirectUri() {
        // Uri.parse would throw on null, so a missing redirectUri yields null instead.
        return redirectUri != null ? Uri.parse(redirectUri) : null;
    }
}
