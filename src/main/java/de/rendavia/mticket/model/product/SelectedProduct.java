/*
 * Adds nothing to CartProduct except its own Parcelable creator, bound to this class, and the
 * form-model Gson adapter, so parcelling and JSON reading yield this subclass.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;

import de.rendavia.mticket.model.FormModel;
import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.cart.CartProduct;

/**
 * A ticket, bonus or fee line of a buy response: a cart line that the summary form shows.
 */
@JsonAdapter(FormModel.Adapter.class)
public class SelectedProduct extends CartProduct {

    public static final Parcelable.Creator<SelectedProduct> CREATOR = new JsonCreator<>(SelectedProduct.class);
}
