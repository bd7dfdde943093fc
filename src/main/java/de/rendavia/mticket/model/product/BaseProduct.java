/*
 * Catalogue product model parsed from server data and parcelled between screens. Form fields live
 * in blocks; getFields flattens them into one list, and getProductKey builds the cache key from
 * id. Several getters are aliases over the same field (name, fields), and hint and sale fields are
 * turned into boolean checks.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcelable;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.JsonCreator;
import de.rendavia.mticket.model.JsonParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalogue product: {"id", "category", "name", "type" ("relational", "background_system", …),
 * "description", "blocks" (groups of form fields), "validitySlider" (the date slider's object),
 * "instantlyValidityHint", "divergentPriceHint", "unsaleable", "purchasableViaTimetable",
 * "storableAsFavorite", "partialInput"}.
 */
public class BaseProduct extends JsonParcelable {

    public static final Parcelable.Creator<BaseProduct> CREATOR = new JsonCreator<>(BaseProduct.class);

    private int id;
    private ProductCategory category;
    private String name;
    private String type;
    private String description;
    private List<ProductGroup> blocks;
    /**
     * Kept as a raw JsonObject; getValiditySlider hands it out serialized back to a JSON string,
     * or null.
     */
    private JsonObject validitySlider;
    private String instantlyValidityHint;
    private String divergentPriceHint;
    private boolean unsaleable;
    private boolean purchasableViaTimetable;
    private boolean storableAsFavorite;
    private boolean partialInput;

    public int getId() {
        return id;
    }

    public ProductCategory getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getType() {
        return type;
    }

    public ProductKey getProductKey() {
        // Creates a new key on each call; ProductKey equality by id lets separate instances match
        // in maps.
        return new ProductKey(id);
    }

    public List<ProductGroup> getGroups() {
        return blocks;
    }

    /**
     * @return the fields of all blocks, in order
     */
    public List<FieldDefinition> getFields() {
        // A fresh list on each call, so adding to it leaves the blocks unchanged. Null blocks or a
        // block with null fields are skipped, so a product without blocks yields an empty list,
        // never null. Example: blocks [a, b] and [c] give [a, b, c].
        List<FieldDefinition> fields = new ArrayList<>();
        if (blocks != null) {
            for (ProductGroup block : blocks) {
                if (block.getFields() != null) {
                    fields.addAll(block.getFields());
                }
            }
        }
        return fields;
    }

    public List<FieldDefinition> getFieldDefinitions() {
        return getFields();
    }

    public String getProductInfo() {
        return description;
    }

    public String getValiditySlider() {
        return validitySlider != null ? validitySlider.toString() : null;
    }

    public boolean showsValidityHint() {
        // Null and empty hint both mean no hint is shown; showsPriceMismatch below uses the same
        // test.
        return instantlyValidityHint != null && instantlyValidityHint.length() > 0;
    }

    public String getValidityHint() {
        return instantlyValidityHint;
    }

    public boolean showsPriceMismatch() {
        return divergentPriceHint != null && divergentPriceHint.length() > 0;
    }

    public String getPriceMismatchText() {
        return divergentPriceHint;
    }

    public boolean isDisabled() {
        return unsaleable;
    }

    public boolean isFavoritable() {
        return storableAsFavorite;
    }

    public boolean allowsPartialInput() {
        return partialInput;
    }

    /**
     * Products sold only through the timetable cannot be bought from a list.
     */
    public boolean isPurchasable() {
        // Example: unsaleable false with purchasableViaTimetable true gives false; both false
        // gives true.
        return !unsaleable && !purchasableViaTimetable;
    }

    public boolean isTimetableRestricted() {
        return purchasableViaTimetable;
    }
}
