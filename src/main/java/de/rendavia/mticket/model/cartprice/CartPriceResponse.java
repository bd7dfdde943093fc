/*
 * Result of a cart price request, read through getters after parsing: whether pricing failed, the
 * priced cart, the priceInfo object to send back with the next request body, customer data and its
 * fields, payment methods with a preselected one, and fields still to be filled. Two getter pairs
 * return the same field under different names.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.FieldDefinition;

import java.util.List;

/**
 * Response of the cart price requests: {"failed", "priceInfo", "cart", "customerDataRequired",
 * "customer", "customerFields", "paymentMethods", "preselectedPayment", "requiredFields"}.
 */
public class CartPriceResponse extends JsonParcelable {

    public static final Parcelable.Creator<CartPriceResponse> CREATOR = new JsonCreator<>(CartPriceResponse.class);

    /**
     * Primitive flags default to false when their key is absent.
     */
    private boolean failed;
    private JsonObject priceInfo;
    private CartPrice cart;
    private boolean customerDataRequired;
    private JsonObject customer;
    private List<FieldDefinition> customerFields;
    private List<Payment> paymentMethods;
    private Payment preselectedPayment;
    private List<FieldDefinition> requiredFields;

    public boolean isFailed() {
        return failed;
    }

    public JsonObject getPriceInfo() {
        return priceInfo;
    }

    public JsonObject getPriceData() {
        return priceInfo;
    }

    public CartPrice getCart() {
        return cart;
    }

    public CartPrice getCartPrice() {
        return cart;
    }

    public boolean isCustomerDataRequired() {
        return customerDataRequired;
    }

    public JsonObject getCustomer() {
        return customer;
    }

    public List<FieldDefinition> getCustomerFields() {
        return customerFields;
    }

    /**
     * False for both a null and an empty list, so callers need no separate null check.
     */
    public boolean hasPaymentMethods() {
        return paymentMethods != null && !paymentMethods.isEmpty();
    }

    public Payment getPreselectedPayment() {
        return preselectedPayment;
    }

    /**
     * Same null-or-empty test as hasPaymentMethods; getRequiredFields() below can still return
     * null when the key is missing.
     */
    public boolean hasRequiredFields() {
        return requiredFields != null && !requiredFields.isEmpty();
    }

    public List<FieldDefinition> getRequiredFields() {
        return requiredFields;
    }
}
