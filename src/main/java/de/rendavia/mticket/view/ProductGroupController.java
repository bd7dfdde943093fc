/*
 * Holds a group of embedded fields as a field form layout and passes their changes up to the
 * nearest FormField among the changed field's view ancestors. Lifecycle calls go to the fields
 * through dispatch. Parameter collection, JSON filling, entries and items go to each field's
 * implementation in list order. When a host is set, validate reports its result to it.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.view.ViewParent;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ParameterResult;
import de.rendavia.mticket.model.form.FormItem;
import de.rendavia.mticket.model.form.FormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The embedded fields of another product (MultiProductField) or of a definition's children. Their
 * changes are reported as changes of the field that embeds them.
 */
public class ProductGroupController extends FieldFormLayout {

    /**
     * Optional; while it is null, validate only returns its result.
     */
    private MultiFieldHost host;

    public ProductGroupController(Context context, ArrayList<FormField> fields, String title,
            FormLayout parent) {
        super(fields, null);
    }

    public void setHost(MultiFieldHost host) {
        this.host = host;
    }

    public MultiFieldHost getHost() {
        return host;
    }

    @Override
    void notifyChanged(FormField field) {
        // Walks up the view tree from the changed field, skipping parents that are not FormFields,
        // so the event reaches the enclosing field; when none is found the change is not reported.
        ViewParent parent = field.getParent();
        while (parent != null && !(parent instanceof FormField)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((FormField) parent).onFieldEvent(new FieldEvent(FieldEvent.CHANGED));
        }
    }

    public void onResume() {
        dispatch(RESUME);
    }

    public void onPause() {
        dispatch(PAUSE);
    }

    public void onDestroyView() {
        dispatch(DESTROY_VIEW);
    }

    public ParameterResult collectParams(boolean finished) {
        return parameters(finished);
    }

    public void fillJson(JsonObject json, boolean finished, boolean payEndpoint) {
        // All fields write into the one shared object, in list order.
        for (FormField field : fields) {
            field.getFieldImpl().fillJson(json, finished, payEndpoint);
        }
    }

    /**
     * Validates the fields and tells the host the result.
     */
    public boolean validate(boolean showErrors) {
        // showErrors is passed on unchanged to hasErrors, which is asked only once.
        boolean valid = !hasErrors(showErrors);
        if (host != null) {
            // The code is VALID or INVALID according to the same flag that is returned.
            host.onValidated(new ValidationResult(valid ? ValidationResult.VALID : ValidationResult.INVALID));
        }
        return valid;
    }

    public void applyEntry(FormValue value) {
        for (FormField field : fields) {
            field.getFieldImpl().createEntry(value);
        }
    }

    public void addItems(List<FormItem> items) {
        // Every item goes to every field, with items in the outer loop: 3 items and 2 fields mean
        // 6 addItem calls.
        for (FormItem item : items) {
            for (FormField field : fields) {
                field.getFieldImpl().addItem(item);
            }
        }
    }
}
