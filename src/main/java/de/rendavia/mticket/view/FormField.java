/*
 * A vertical LinearLayout row that picks a BaseField implementation from the definition's type
 * string and adds the view that implementation inflates. From the definition's children it builds
 * a ProductGroupController sub-form, placing the child rows inside this row and keying them under
 * this definition's name. The implementation reports events back through onFieldEvent, which
 * becomes a change report to the current listener; a form swaps that listener in through
 * setParentForm. Flags such as required and auto_select come from the definition's JSON params.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.form.FieldKey;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.dialog.BaseField;
import de.rendavia.mticket.view.dialog.ButtonField;
import de.rendavia.mticket.view.dialog.CheckboxField;
import de.rendavia.mticket.view.dialog.ChoiceField;
import de.rendavia.mticket.view.dialog.EmptyField;
import de.rendavia.mticket.view.dialog.LinkedField;
import de.rendavia.mticket.view.dialog.LocationField;
import de.rendavia.mticket.view.dialog.MultiProductField;
import de.rendavia.mticket.view.dialog.NumberField;
import de.rendavia.mticket.view.dialog.NumberTextField;
import de.rendavia.mticket.view.dialog.PaymentChoiceField;
import de.rendavia.mticket.view.dialog.ProductChoiceField;
import de.rendavia.mticket.view.dialog.RangeChoiceField;
import de.rendavia.mticket.view.dialog.TextField;
import de.rendavia.mticket.view.field.PhotoFieldView;

import java.util.ArrayList;

/**
 * One row of a form: the field implementation ({@link BaseField}) chosen by the definition's type,
 * hosting its view, and the definition's children as a sub-form of fields keyed under its name. A
 * field without a view or children is hidden. The definition's value is the initial one.
 */
public class FormField extends LinearLayout implements FieldEventListener {

    private final FieldDefinition definition;
    private final String parentKey;
    private final FormBuilder form;
    private final boolean readOnly;
    private final BaseField field;
    private final ProductGroupController subform;
    private FormLayout parentForm;
    /**
     * Not final, because setParentForm replaces it. It stays null until the end of construction.
     */
    private FieldChangeListener listener;

    /**
     * A field of a built form.
     *
     * @param parentKey the section of the field's key, null for the definition's source type
     */
    public FormField(Context context, String parentKey, FieldDefinition definition, FormBuilder form) {
        this(context, parentKey, definition, form, null, false);
    }

    /**
     * A field without a form builder, reporting its changes to the listener.
     */
    public FormField(Context context, FieldDefinition definition, FieldChangeListener listener,
            boolean readOnly) {
        this(context, null, definition, null, listener, readOnly);
    }

    private FormField(Context context, String parentKey, FieldDefinition definition,
            FormBuilder form, FieldChangeListener listener, boolean readOnly) {
        // Construction order matters. The id is taken before children are created, so a parent's
        // id is always lower than those of its children. The implementation's view is added before
        // the child rows, so the children appear below it.
        super(context);
        setOrientation(VERTICAL);
        this.definition = definition;
        this.parentKey = parentKey;
        this.form = form;
        this.readOnly = readOnly;
        // A field built without a form builder gets no assigned id.
        if (form != null) {
            setId(form.nextFieldId());
        }
        field = createField(definition.getType());
        View view = field.inflateView(LayoutInflater.from(context));
        if (view != null) {
            addView(view);
        } else if (definition.getChildren() == null) {
            setVisibility(GONE);
        }
        subform = definition.getChildren() != null ? createSubform(context) : null;
        if (definition.getValue() != null) {
            // The definition's value becomes the initial value, before any listener is attached.
            field.restoreValue(definition.getValue());
        }
        // Set last, so the initial value is not reported as a change.
        this.listener = listener;
    }

    private ProductGroupController createSubform(Context context) {
        ArrayList<FormField> children = new ArrayList<>();
        for (FieldDefinition child : definition.getChildren()) {
            // Children inherit the builder and the read-only flag, and take this definition's name
            // as their parent key, which becomes their key section. They are created with no
            // listener.
            FormField field = new FormField(context, definition.getName(), child, form, null, readOnly);
            children.add(field);
            addView(field);
        }
        ProductGroupController subform = new ProductGroupController(context, children, definition.getLabel(), null);
        subform.init();
        return subform;
    }

    private BaseField createField(String type) {
        // A null type becomes the empty string and, like any unknown type, yields a TextField.
        // Both "location" and "via" give a LocationField.
        switch (type == null ? "" : type) {
            case "choice":
                return new ChoiceField(this);
            case "range_choice":
                return new RangeChoiceField(this);
            case "number":
                return new NumberField(this);
            case "number_text":
                return new NumberTextField(this);
            case "location":
            case "via":
                return new LocationField(this);
            case "product_choice":
                return new ProductChoiceField(this);
            case "multi_product":
                return new MultiProductField(this);
            case "linked":
                return new LinkedField(this);
            case "empty":
                return new EmptyField(this);
            case "photo":
                return new PhotoFieldView(this);
            case "checkbox":
                return new CheckboxField(this);
            case "button":
                return new ButtonField(this);
            case "payment_choice":
                return new PaymentChoiceField(this);
            default:
                return new TextField(this);
        }
    }

    public FieldDefinition getDefinition() {
        return definition;
    }

    public FieldDefinition getFieldDefinition() {
        return definition;
    }

    public String getType() {
        return definition.getType();
    }

    /**
     * @return the definition's params, an empty object if it has none
     */
    public JsonObject getParams() {
        JsonObject params = definition.getParams();
        // A fresh empty object on every call, so writing to it never changes the definition.
        return params != null ? params : new JsonObject();
    }

    public boolean isRequired() {
        return flag("required");
    }

    public boolean isAutoSelect() {
        return flag("auto_select");
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    private boolean flag(String name) {
        JsonElement value = getParams().get(name);
        // Only a JSON primitive that reads as true counts. Gson parses a string primitive with
        // Boolean.parseBoolean, so "true" and "TRUE" count, while the number 1 reads as "1" and
        // counts as false.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /**
     * @return whether the field shows a view
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public String getParentKey() {
        return parentKey;
    }

    boolean hasKey(FieldKey key) {
        // Compares against a freshly built ident on every call, using the key's equals.
        return key.equals(getIdent());
    }

    /**
     * @return the key of the field: its section (the definition's source type unless the field
     * has a parent key) and name
     */
    public Ident getIdent() {
        // The parent key wins over the source type. A child of "tariff" gets the section "tariff"
        // even if its definition has a source, and a field with neither gets a null section.
        String section = parentKey;
        if (section == null && definition.getSource() != null) {
            section = definition.getSource().getType();
        }
        return new Ident(0, section, definition.getName());
    }

    /**
     * @return the form builder that made this field, null for a field made alone
     */
    public FormBuilder getForm() {
        return form;
    }

    /**
     * @return the form of the definition's children, null without children
     */
    public FormLayout getSubform() {
        return subform;
    }

    public FormLayout getParentForm() {
        return parentForm;
    }

    void setParentForm(FormLayout parentForm, FieldChangeListener listener) {
        // Called from FieldFormLayout.init; this replaces the listener given at construction.
        this.parentForm = parentForm;
        this.listener = listener;
    }

    public BaseField getFieldImpl() {
        return field;
    }

    public void relayout() {
        requestLayout();
    }

    /**
     * Lays the field out again once its sub-form is gone.
     */
    public void clearSubform() {
        // Only requests a new layout; nothing about the sub-form itself is changed here.
        relayout();
    }

    /**
     * Reports a change of the field's value to the listener.
     */
    @Override
    public void onFieldEvent(FieldEvent event) {
        // Other event types are dropped, as are events that arrive while there is no listener.
        if (event.getType() == FieldEvent.CHANGED && listener != null) {
            listener.onFieldChanged(this);
        }
    }
}
