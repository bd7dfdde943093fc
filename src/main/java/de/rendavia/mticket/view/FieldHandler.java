/*
 * Adds to FieldFormLayout what the product screen needs. On construction it attaches itself to its
 * fields and gives every LinkedField the value source. It records whether values have been
 * applied, and carries field values across instance state as one JSON string in a Bundle. It also
 * forwards activity lifecycle calls and activity results to the fields, and puts server messages
 * on fields by name.
 */
package de.rendavia.mticket.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.model.FieldValues;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.dialog.BaseField;
import de.rendavia.mticket.view.dialog.LinkedField;
import de.rendavia.mticket.view.dialog.StringSource;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of the product form: lifecycle and state of its fields, validation, values as JSON,
 * values and required fields from the server. Field changes go to the listener.
 */
public class FieldHandler extends FieldFormLayout {

    /**
     * Prefixed with the class's full name to keep it apart from other keys stored in the same
     * Bundle.
     */
    private static final String VALUES_KEY = FieldHandler.class.getName() + ".values";

    private boolean initialized;

    /**
     * @param source the value source of the linked fields
     */
    public FieldHandler(Activity activity, List<FormField> fields, long productId,
            FieldChangeListener listener, StringSource source) {
        super(fields, listener);
        // The package constructor does not attach the fields, so this must run before linked
        // fields are set up.
        init();
        // Only top-level fields are searched, so LinkedFields inside sub-forms do not receive the
        // source here.
        for (BaseField field : getFieldsOfType(LinkedField.class)) {
            ((LinkedField) field).setSource(source);
        }
    }

    /**
     * @return whether values were given to the form
     */
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setValues(JsonObject values) {
        super.setValues(values);
        // Set only after the values are applied. updateValues and setContactData call super
        // directly and so leave this flag unchanged.
        initialized = true;
    }

    /**
     * Applies the values that the server changed.
     */
    public void updateValues(JsonObject values) {
        super.setValues(values);
    }

    /**
     * Fills the fields from contact data (field name → value).
     */
    public void setContactData(JsonObject data) {
        super.setValues(data);
    }

    public void saveState(Bundle state) {
        JsonObject values = new JsonObject();
        // Saves all values, including hidden fields, in save mode. Each top-level field then adds
        // its own state to the same Bundle.
        writeValues(values, true, true);
        state.putString(VALUES_KEY, values.toString());
        for (FormField field : fields) {
            field.getFieldImpl().onSaveState(state);
        }
    }

    public void restoreState(Bundle state) {
        String values = state.getString(VALUES_KEY);
        if (values != null) {
            // Goes through setValues, so a restored form counts as initialized. With no saved key,
            // the values are skipped, but each field still restores its own state afterwards, on
            // top of the values.
            setValues(new JsonParser().parse(values).getAsJsonObject());
        }
        for (FormField field : fields) {
            field.getFieldImpl().onRestoreState(state);
        }
    }

    public void onResume() {
        dispatch(RESUME);
    }

    public void onPause() {
        dispatch(PAUSE);
    }

    public void onDestroy() {
        dispatch(DESTROY);
    }

    /**
     * Hands a result to the field that waits for one (it opened a dialog or screen) and reports
     * the field as changed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (FormField field : fields) {
            // Every field whose takeResultRequest returns true gets the result and reports a
            // change. requestCode plays no part in choosing the field.
            if (field.getFieldImpl().takeResultRequest()) {
                deliverResult(field, requestCode, resultCode, data);
            }
        }
    }

    public void onFieldActivityResult(Ident ident, int requestCode, int resultCode, Intent data) {
        // findField also searches sub-forms, so a nested field can receive its result; an ident
        // that matches no field is ignored.
        FormField field = findField(ident);
        if (field != null) {
            deliverResult(field, requestCode, resultCode, data);
        }
    }

    private void deliverResult(FormField field, int requestCode, int resultCode, Intent data) {
        field.getFieldImpl().onActivityResult(requestCode, resultCode, data);
        // Reported after the implementation has taken the result, so the listeners already see the
        // new value.
        onFieldChanged(field);
    }

    public boolean hasInvalidFields(boolean showErrors) {
        return hasErrors(showErrors);
    }

    /**
     * @return the fields' texts by request parameter name, as a favourite keeps them
     */
    public FieldValues getFieldValues(boolean includeHidden) {
        FieldValues values = new FieldValues();
        // With onlyValid false, the texts of invalid fields are included as well.
        fillParams(values, false, includeHidden);
        return values;
    }

    public List<BaseField> getFieldsOfType(Class<?> type) {
        List<BaseField> result = new ArrayList<>();
        for (FormField field : fields) {
            if (type.isInstance(field.getFieldImpl())) {
                result.add(field.getFieldImpl());
            }
        }
        return result;
    }

    /**
     * Shows the server's messages on the fields it asks for: the definition's "error" param, or
     * "required" for a field without one.
     */
    public void setServerFields(List<FieldDefinition> definitions) {
        for (FieldDefinition definition : definitions) {
            for (FormField field : fields) {
                // Each definition is compared against every top-level field. A name shared by
                // several fields marks all of them, and names with no field are ignored.
                if (field.getDefinition().getName().equals(definition.getName())) {
                    JsonObject params = definition.getParams();
                    BaseField impl = field.getFieldImpl();
                    // Uses the "error" param read as a string when present; otherwise the
                    // field_required resource text.
                    impl.showError(params != null && params.has("error")
                            ? params.get("error").getAsString()
                            : impl.getContext().getString(R.string.field_required));
                }
            }
        }
    }
}
