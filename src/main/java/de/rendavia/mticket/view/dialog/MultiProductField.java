/*
 * A field that embeds a whole product form. From its "product_id" param it loads the stored
 * product, creates a FormField for each visible field of each group, and hands them to a
 * ProductGroupController, which becomes this host's view. Lifecycle calls, params, JSON,
 * validation, entries, restored values and added items go to that controller, while enable state
 * and events go to each nested field. The controller exists only after createView; without a
 * product_id it is never built, so the view-backed calls do nothing and validate reports valid.
 */
package de.rendavia.mticket.view.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.model.ParameterResult;
import de.rendavia.mticket.model.form.FormItem;
import de.rendavia.mticket.model.form.FormValue;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.model.product.ProductGroup;
import de.rendavia.mticket.storage.product.ProductStore;
import de.rendavia.mticket.view.FieldEntry;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.ValidationResult;
import de.rendavia.mticket.view.MultiFieldHost;
import de.rendavia.mticket.view.FormLayout;
import de.rendavia.mticket.view.ProductGroupController;
import de.rendavia.mticket.view.holder.FieldHolder;
import de.rendavia.mticket.view.holder.LayoutFieldHolder;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MultiProductField extends BaseField implements MultiFieldHost, FieldValue {
    /**
     * Nested fields that were visible when the view was created; null until createView builds
     * them.
     */
    private ArrayList<FormField> productFields;
    private ProductGroupController view;
    /**
     * Read from the params once and kept, so later createView calls reuse it.
     */
    private String productId;
    /**
     * The raw string last given to restoreValue, returned as is by getValue.
     */
    private String value;

    public MultiProductField(final FormField fieldKey) {
        super(fieldKey);
    }

    @Override
    public final FormLayout getView() {
        return this.view;
    }

    @Override
    public final int getProductId() {
        // Parses the stored param string; for example, "42" gives 42.
        return Integer.valueOf(this.productId);
    }

    @Override
    protected final void onFieldClick(final FieldHolder holder) {
    }

    @Override
    protected final FieldHolder createView(final LayoutInflater inflater, final FieldDefinition fieldDefinition) {
        if (this.productId == null) {
            this.productId = this.getFieldData().getParams().has("product_id") ? this.getFieldData().getParams().get("product_id").getAsString() : null;
        }
        // Without product_id no view is built and view stays null; the methods below then have
        // nothing to pass on.
        if (this.productId == null) {
            return null;
        }
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.rentero_layoutfield_subproduct_multiple, this.getParentLayout(), false);
        // The same id is read as a long to load the product from the store.
        final BaseProduct product = ProductStore.loadProduct(this.getContext(), Long.valueOf(this.productId));
        this.productFields = new ArrayList<FormField>();
        for (final ProductGroup productGroup : product.getGroups()) {
            for (final FieldDefinition definition : productGroup.getFields()) {
                final FormField formField = new FormField(this.getContext(), this.getParentKey(), definition, this.getParentLayout().getForm());
                // Invisible fields are neither added to the layout nor tracked, so setEnabled and
                // dispatchEvent skip them.
                if (formField.isVisible()) {
                    layout.addView(formField);
                    this.productFields.add(formField);
                }
            }
        }
        (this.view = new ProductGroupController(this.getContext(), this.productFields, product.getTitle(), this.getParentLayout().getParentForm())).init();
        this.view.setHost(this);
        return new LayoutFieldHolder(layout);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.view != null) {
            this.view.onResume();
        }
    }

    @Override
    public final void onDestroyView() {
        if (this.view != null) {
            this.view.onDestroyView();
        }
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        if (this.view != null) {
            this.view.onPause();
        }
        super.onPause();
    }

    @Override
    public final void fillParams(final Map<String, String> map, final boolean finished) {
        // Without the nested view (no product_id) there are no params.
        if (this.view == null) {
            return;
        }
        final ParameterResult result = this.view.collectParams(finished);
        // A null params map from the controller adds nothing.
        if (result.getParams() != null) {
            map.putAll(result.getParams());
        }
    }

    @Override
    public final void fillJson(final JsonObject json, final boolean finished, final boolean payEndpoint) {
        if (this.view != null) {
            // The nested fields write into their own object, which becomes this field's single
            // JSON value.
            final JsonObject jsonObject = new JsonObject();
            this.view.fillJson(jsonObject, finished, payEndpoint);
            this.putJsonValue(json, jsonObject);
        }
    }

    @Override
    public final String getValue() {
        return this.value;
    }

    @Override
    public final boolean validate(final boolean finished, final List<FieldEntry> list) {
        return this.view == null || this.view.validate(finished);
    }

    @Override
    public final FieldEntry createEntry(final FormValue formValue) {
        if (this.view != null) {
            this.view.applyEntry(formValue);
        }
        // Returns null: the form value is applied to the nested form instead of becoming an entry
        // here.
        return null;
    }

    @Override
    public final void onFormChanged() {
    }

    @Override
    public final void restoreValue(final String value) {
        // The string is kept even when no view exists to apply it.
        this.value = value;
        // "{}" stands for no nested values; any other string must parse as a JSON object.
        if (!value.equals("{}")) {
            final JsonObject asJsonObject = new JsonParser().parse(value).getAsJsonObject();
            if (this.view != null) {
                this.view.restoreValues(asJsonObject);
            }
        }
    }

    @Override
    public final void setEnabled(final boolean b) {
        if (this.productFields != null) {
            final Iterator<FormField> iterator = this.productFields.iterator();
            while (iterator.hasNext()) {
                // Each nested field's implementation is enabled or disabled before this field
                // itself.
                iterator.next().getFieldImpl().setEnabled(b);
            }
        }
        super.setEnabled(b);
    }

    @Override
    protected final void dispatchEvent(final FieldHolder fieldHolder, final String s, final int n) {
        if (this.productFields != null) {
            final Iterator<FormField> iterator = this.productFields.iterator();
            while (iterator.hasNext()) {
                // The same holder, string and number are passed to every nested field.
                iterator.next().getFieldImpl().dispatchEvent(fieldHolder, s, n);
            }
        }
    }

    @Override
    public final void addItem(final FormItem item) {
        // Wrapped in a one-element list, because the controller takes items as a list.
        final List<FormItem> list = new ArrayList<FormItem>();
        list.add(item);
        if (this.view != null) {
            this.view.addItems(list);
        }
    }

    @Override
    public final void onValidated(final ValidationResult validationResult) {
        // Only a VALID result is forwarded to the listener.
        if (validationResult.getCode() == ValidationResult.VALID && this.getListener() != null) {
            this.getListener().onValidated(validationResult);
        }
    }
}
