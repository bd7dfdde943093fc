/*
 * Mutable model of a saved product configuration. It holds a local id, an optional backend id, the
 * product id, and the cart line and field values as JSON strings kept unparsed. relationRef alone
 * decides isRelationBased; relationPath is not consulted there.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcelable;

import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;

/**
 * A saved product configuration (row of table favorite).
 */
public class Favorite extends JsonParcelable {

    public static final Parcelable.Creator<Favorite> CREATOR = new JsonCreator<>(Favorite.class);

    /**
     * Zero until setId is called.
     */
    private long id;
    private String backendId;
    private String name;
    private long productId;
    /**
     * This class never parses these strings; they are handed back exactly as set.
     */
    private String cartProductJson;
    private String fieldValuesJson;
    private String relationRef;
    private String relationPath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBackendId() {
        return backendId;
    }

    public void setBackendId(String backendId) {
        this.backendId = backendId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    /**
     * A favourite of an external product keeps the relation's reference.
     */
    public boolean isRelationBased() {
        // An empty string still counts as relation-based; only null returns false.
        return relationRef != null;
    }

    public String getCartProductJson() {
        return cartProductJson;
    }

    public void setCartProductJson(String cartProductJson) {
        this.cartProductJson = cartProductJson;
    }

    public String getFieldValuesJson() {
        return fieldValuesJson;
    }

    public void setFieldValuesJson(String fieldValuesJson) {
        this.fieldValuesJson = fieldValuesJson;
    }

    public String getRelationPath() {
        return relationPath;
    }

    public void setRelationPath(String relationPath) {
        this.relationPath = relationPath;
    }

    public String getRelationRef() {
        return relationRef;
    }

    public void setRelationRef(String relationRef) {
        this.relationRef = relationRef;
    }
}
