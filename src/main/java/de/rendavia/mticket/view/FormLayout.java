/*
 * Contract shared by the forms over FormField rows. FieldFormLayout implements it by walking its
 * field list, and FormField.getSubform returns one for nested forms, so calls recurse through
 * nested forms.
 */
package de.rendavia.mticket.view;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.form.FieldKey;
import de.rendavia.mticket.model.product.SelectedProduct;

import java.util.ArrayList;
import java.util.Map;

/**
 * A form over {@link FormField}s: values in and out as JSON (under the fields' names), lookup and
 * validation.
 */
public interface FormLayout {

    /**
     * Gives each field the value under its name, where there is one.
     */
    void setValues(JsonObject values);

    /**
     * Writes the fields' values; saveValues when storing state, hidden to include the fields
     * without a view.
     */
    void writeValues(JsonObject json, boolean saveValues, boolean hidden);

    /**
     * Like writeValues, with includeEmpty and includeHidden flags; the FieldFormLayout version
     * does not descend into sub-forms.
     */
    void collectValues(JsonObject json, boolean includeEmpty, boolean includeHidden);

    /**
     * @return the field of that key (an {@link Ident}), or null
     */
    FormField findField(FieldKey key);

    /**
     * Applies the form values of the products (cart lines) to the fields.
     */
    void addProducts(ArrayList<SelectedProduct> products);

    /**
     * Shows the messages (field name → message) on the fields of those names.
     */
    void showErrors(Map<String, String> errors);

    /**
     * True when any checked field fails validation; with showErrors set, the failures are also
     * shown on the fields.
     */
    boolean hasErrors(boolean showErrors);

    /**
     * The first field, in list order, whose implementation reports an error, or null if none does.
     */
    FormField getFirstErrorField();

    /**
     * Position of the field in this form's list, -1 in FieldFormLayout when it is absent.
     */
    int indexOf(FormField field);

    FormField getFieldAt(int index);
}
