/*
 * One cart line as a FormModel. The product form's own members ride in the inherited values
 * object, and Gson fills the declared fields for identity, relation data and the last price
 * response. The JsonAdapter annotation and CREATOR make it round-trip through JSON, including
 * through a Parcel. reset and invalidate clear different parts of the price response before the
 * next price request.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import de.rendavia.mticket.model.FormModel;
import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.model.product.ProductKey;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One line of the cart: the values of the product form (under the fields' names) plus
 * {"guid", "productKey", "relationData" {"ref", "path"}}; a priced line also has {"price",
 * "currency" (ISO code), "priceLabel", "fieldErrors", "updatedValues" (field name → value),
 * "similarPurchase", "similarPurchaseConfirmed", "allowsAnonymousPurchase"}.
 */
@JsonAdapter(FormModel.Adapter.class)
public class CartProduct extends FormModel {

    /**
     * Rebuilt through JSON, so the form values in values survive the trip through the Parcel.
     */
    public static final Parcelable.Creator<CartProduct> CREATOR = new JsonCreator<>(CartProduct.class);

    private String guid;
    private ProductKey productKey;
    private HashMap<String, String> relationData;
    private BigDecimal price;
    private String currency;
    private String priceLabel;
    private List<FieldDefinition> fieldErrors;
    // JsonElement: a stored ticket's line may hold JSON null here.
    private JsonElement updatedValues;
    private boolean similarPurchase;
    private boolean similarPurchaseConfirmed;
    /**
     * Starts true, and since Gson builds this class through its no-arg constructor, a line without
     * the member allows anonymous purchase; reset leaves it untouched.
     */
    private boolean allowsAnonymousPurchase = true;

    /**
     * The guid doubles as the line's id, which CartPrice uses to find and remove lines.
     */
    public String getId() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setProductKey(ProductKey productKey) {
        this.productKey = productKey;
    }

    public long getProductId() {
        // Returns 0 when there is no product key, so 0 also stands for no product.
        return productKey != null ? productKey.getId() : 0L;
    }

    public boolean isRelational() {
        // Presence alone decides this: an empty relationData map still counts as relational.
        return relationData != null;
    }

    public Map<String, String> getRelationData() {
        return relationData;
    }

    public void setRelationData(HashMap<String, String> relationData) {
        this.relationData = relationData;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean hasPriceLabel() {
        // TextUtils.isEmpty treats both null and "" as having no label.
        return !TextUtils.isEmpty(priceLabel);
    }

    public String getPriceLabel() {
        return priceLabel;
    }

    public boolean hasFieldErrors() {
        return fieldErrors != null && !fieldErrors.isEmpty();
    }

    public List<FieldDefinition> getFieldErrors() {
        return fieldErrors;
    }

    public boolean hasUpdatedValues() {
        // Only a JSON object with at least one member counts; JSON null, an array or {} give
        // false.
        return getUpdatedValues() != null && getUpdatedValues().size() > 0;
    }

    public JsonObject getUpdatedValues() {
        // Any non-object value, including JSON null from a stored ticket's line, reads as null.
        return updatedValues instanceof JsonObject ? (JsonObject) updatedValues : null;
    }

    public boolean hasSimilarPurchase() {
        return similarPurchase;
    }

    public boolean isSimilarPurchaseConfirmed() {
        return similarPurchaseConfirmed;
    }

    public boolean allowsAnonymousPurchase() {
        return allowsAnonymousPurchase;
    }

    /**
     * Drops what the last price response said about this line.
     */
    public void reset() {
        // Clears only the price response; guid, productKey, relationData, the form values,
        // allowsAnonymousPurchase and the user's similarPurchaseConfirmed are kept.
        price = null;
        currency = null;
        priceLabel = null;
        fieldErrors = null;
        updatedValues = null;
        similarPurchase = false;
    }

    /**
     * Marks the line's price as stale and the similar purchase as accepted by the user, so the
     * next price request does not ask again.
     */
    public void invalidate() {
        // Unlike reset, this leaves currency, priceLabel, fieldErrors and updatedValues in place
        // until the next response replaces them.
        price = null;
        similarPurchaseConfirmed = true;
    }
}
