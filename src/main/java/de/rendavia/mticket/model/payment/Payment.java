/*
 * Payment method model parsed from server data and passed between screens as a Parcelable. Getters
 * return fields unchanged, and has* methods wrap null and empty checks so callers can test
 * optional parts without reading them first. The additional field list is reachable through two
 * getters that return the same list.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;
import de.rendavia.mticket.model.product.FieldDefinition;

import java.util.List;

/**
 * A payment method of the customer: {"id", "name", "available", "stored", "default",
 * "externalPayment", "completed", "requiresParameters", "logoResource", "logoUrl", "details",
 * "fee", "errorCodes", "resourceId", "additionalFields", "fieldFilter" (names of summary fields
 * it hides)}.
 */
public class Payment extends JsonParcelable {

    public static final Parcelable.Creator<Payment> CREATOR = new JsonCreator<>(Payment.class);

    private String id;
    private String name;
    private boolean available;
    private boolean stored;
    /**
     * "default" is a Java keyword, so the field takes another name and SerializedName maps the
     * JSON key onto it.
     */
    @SerializedName("default")
    private boolean isDefault;
    private boolean externalPayment;
    private boolean completed;
    private boolean requiresParameters;
    private String logoResource;
    private String logoUrl;
    private String details;
    private PaymentFee fee;
    /**
     * errorCodes and fieldFilter have no has* helper and are null when absent.
     */
    private List<String> errorCodes;
    private String resourceId;
    private List<FieldDefinition> additionalFields;
    private List<String> fieldFilter;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isStored() {
        return stored;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isExternalPayment() {
        return externalPayment;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean requiresParameters() {
        return requiresParameters;
    }

    public String getLogoResource() {
        return logoResource;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * TextUtils.isEmpty counts both null and "" as no details.
     */
    public boolean hasDetails() {
        return !TextUtils.isEmpty(details);
    }

    public String getDetails() {
        return details;
    }

    /**
     * Only checks presence; whether the fee applies is PaymentFee.isValid().
     */
    public boolean hasFee() {
        return fee != null;
    }

    public PaymentFee getFee() {
        return fee;
    }

    public List<String> getErrorCodes() {
        return errorCodes;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * False for both a null and an empty list; the getters below still return null when the key is
     * missing.
     */
    public boolean hasAdditionalFields() {
        return additionalFields != null && !additionalFields.isEmpty();
    }

    public List<FieldDefinition> getAdditionalFields() {
        return additionalFields;
    }

    public List<FieldDefinition> getAdditionalFieldDefinitions() {
        return additionalFields;
    }

    public List<String> getFieldFilter() {
        return fieldFilter;
    }
}
