/*
 * Builds the rows of one form into a container view. Each field definition becomes a FormField
 * that is kept in the builder's list and added as a child view. Successive inflate or build calls
 * append to the form until clear empties both the container and the list and resets the id
 * counter. Each FormField asks the builder for its view id while it is being constructed, so ids
 * run 1, 2, 3 in creation order, sub-form children included.
 */
package de.rendavia.mticket.view;

import android.view.ViewGroup;

import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.model.product.ProductGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes one {@link FormField} per definition (or per field of each server block) in a container.
 * The container's id identifies the form; the host is the form's fragment.
 */
public class FormBuilder {

    private final TicketBaseFragment host;
    private final ViewGroup container;
    private final List<FormField> fields = new ArrayList<>();
    private List<FieldDefinition> definitions;
    private int fieldCount;

    /**
     * @param subform whether the form is a sub-form within another form's field
     */
    public FormBuilder(TicketBaseFragment host, ViewGroup container, boolean subform) {
        this.host = host;
        this.container = container;
    }

    /**
     * Adds the fields of each block.
     */
    public void build(List<ProductGroup> blocks) {
        // Blocks with a null field list are skipped; each block's fields are appended after those
        // of the previous block.
        for (ProductGroup block : blocks) {
            if (block.getFields() != null) {
                inflate(block.getFields());
            }
        }
    }

    public void inflate(List<FieldDefinition> definitions) {
        setDefinitions(definitions);
        // createFields reads the definitions field, so it has to follow setDefinitions.
        createFields();
    }

    public void setDefinitions(List<FieldDefinition> definitions) {
        this.definitions = definitions;
    }

    public void createFields() {
        // Nothing is built before any definitions have been set.
        if (definitions == null) {
            return;
        }
        for (FieldDefinition definition : definitions) {
            // A null parent key makes the field's key section come from its definition's source
            // type.
            FormField field = new FormField(container.getContext(), null, definition, this);
            fields.add(field);
            container.addView(field);
        }
    }

    public List<FormField> getFields() {
        return fields;
    }

    public List<FormField> getViews() {
        // Returns the same live list as getFields.
        return fields;
    }

    public boolean hasVisibleFields() {
        for (FormField field : fields) {
            if (field.isVisible()) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        container.removeAllViews();
        fields.clear();
        // Resetting the counter lets the next build start its ids at 1 again.
        fieldCount = 0;
    }

    /**
     * Disables the fields while loading.
     */
    public void setLoading(boolean loading) {
        for (FormField field : fields) {
            // Inverted: loading true disables each field's implementation together with its
            // children.
            field.getFieldImpl().setEnabledRecursive(!loading);
        }
    }

    public TicketBaseFragment getFragment() {
        return host;
    }

    /**
     * @return the container; its id identifies the form
     */
    public ViewGroup getFormInfo() {
        return container;
    }

    /**
     * @return the next id of a field of this form, in the order the fields are made
     */
    int nextFieldId() {
        // Pre-increment, so the first id is 1. Ids are unique only within one builder since its
        // last clear, which is why the container's id tells forms apart.
        return ++fieldCount;
    }
}
