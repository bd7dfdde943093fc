/*
 * Implements FormLayout over a flat list of FormField rows and also acts as their change listener.
 * init points every field's parent form and listener at this form. A field change then first
 * reaches every field's implementation through onFormChanged, and after that the optional outer
 * listener. Values travel as JSON keyed by definition name, and a field's sub-form is read from
 * and written to a nested object under that same name. Validation, error display, parameter
 * collection and lifecycle events are each passed down the list in order. The list is held as
 * given, not copied.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ParameterResult;
import de.rendavia.mticket.model.event.ProductChangeNotifier;
import de.rendavia.mticket.model.form.FieldKey;
import de.rendavia.mticket.model.product.SelectedProduct;
import de.rendavia.mticket.util.GsonProvider;
import de.rendavia.mticket.view.dialog.BaseField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A form over a given list of fields (summary form, T-Connect list, and the base of the other
 * forms). Its fields report their changes to it; it passes them on to its listener.
 */
public class FieldFormLayout implements FormLayout, FieldChangeListener {

    /**
     * Event codes for dispatch. Any value other than RESUME, PAUSE and DESTROY is treated as
     * DESTROY_VIEW.
     */
    static final int RESUME = 0;
    static final int PAUSE = 1;
    static final int DESTROY = 2;
    static final int DESTROY_VIEW = 3;

    protected final List<FormField> fields;
    private final FieldChangeListener listener;

    public FieldFormLayout(Context context, List<FormField> fields) {
        this(fields, null);
        init();
    }

    public FieldFormLayout(Context context, List<FormField> fields, FieldChangeListener listener) {
        this(fields, listener);
        init();
    }

    /**
     * Leaves the fields unattached. The caller must call init, or field changes never reach this
     * form.
     */
    FieldFormLayout(List<FormField> fields, FieldChangeListener listener) {
        this.fields = fields;
        this.listener = listener;
    }

    /**
     * Makes this the form of its fields.
     */
    public void init() {
        // This replaces whatever listener a field got at construction, so a listener passed to a
        // standalone FormField stops receiving reports once a form takes the field.
        for (FormField field : fields) {
            field.setParentForm(this, this);
        }
    }

    @Override
    public void onFieldChanged(FormField field) {
        // Every field, including the one that changed, hears onFormChanged before the outer
        // listener runs. Dependent fields are therefore up to date by the time the listener reads
        // them.
        for (FormField f : fields) {
            f.getFieldImpl().onFormChanged();
        }
        notifyChanged(field);
    }

    void notifyChanged(FormField field) {
        if (listener != null) {
            listener.onFieldChanged(field);
        }
    }

    @Override
    public void setValues(JsonObject values) {
        for (FormField field : fields) {
            // Fields whose name is absent keep their current value. An explicit JSON null comes
            // back as a JsonNull element, not null, so it is still passed to the field.
            JsonElement value = values.get(field.getDefinition().getName());
            if (value != null) {
                field.getFieldImpl().setValueFromElement(value);
                // The sub-form is filled only when the value under the field's name is an object.
                if (field.getSubform() != null && value.isJsonObject()) {
                    field.getSubform().setValues(value.getAsJsonObject());
                }
            }
        }
    }

    @Override
    public void writeValues(JsonObject json, boolean saveValues, boolean hidden) {
        for (FormField field : fields) {
            if (hidden || field.isVisible()) {
                // saveValues is passed inverted as fillJson's second argument.
                field.getFieldImpl().fillJson(json, !saveValues, false);
                if (field.getSubform() != null) {
                    JsonObject values = new JsonObject();
                    field.getSubform().writeValues(values, saveValues, hidden);
                    // Added after fillJson, so the nested sub-form object replaces anything
                    // fillJson put under the same name.
                    json.add(field.getDefinition().getName(), values);
                }
            }
        }
    }

    @Override
    public void collectValues(JsonObject json, boolean includeEmpty, boolean includeHidden) {
        // Unlike writeValues, this does not descend into sub-forms, so child values are left out.
        for (FormField field : fields) {
            if (includeHidden || field.isVisible()) {
                field.getFieldImpl().fillJson(json, !includeEmpty, false);
            }
        }
    }

    public void restoreValues(JsonObject values) {
        // Goes through the overridable setValues, so in FieldHandler it also marks the form as
        // initialized.
        setValues(values);
    }

    /**
     * Puts the request parameters (name → text) of the fields into the map.
     */
    void fillParams(Map<String, String> params, boolean onlyValid, boolean includeHidden) {
        for (FormField field : fields) {
            // Hidden fields are skipped unless includeHidden is set; sub-forms are not visited.
            if (includeHidden || field.isVisible()) {
                field.getFieldImpl().fillParams(params, onlyValid);
            }
        }
    }

    ParameterResult parameters(boolean onlyValid) {
        Map<String, String> params = new HashMap<>();
        // Hidden fields are always left out of these parameters.
        fillParams(params, onlyValid, false);
        return new ParameterResult(params);
    }

    /**
     * Passes a lifecycle event (RESUME, PAUSE, DESTROY, DESTROY_VIEW) to the fields.
     */
    void dispatch(int event) {
        for (FormField field : fields) {
            BaseField impl = field.getFieldImpl();
            if (event == RESUME) {
                impl.onResume();
            } else if (event == PAUSE) {
                impl.onPause();
            } else if (event == DESTROY) {
                impl.onDestroy();
            } else {
                impl.onDestroyView();
            }
        }
    }

    @Override
    public FormField findField(FieldKey key) {
        // Depth-first search. A field's own key is tested before its sub-form, and the whole
        // sub-form is searched before the next sibling, so the first match in that order wins.
        for (FormField field : fields) {
            if (field.hasKey(key)) {
                return field;
            }
            FormField child = field.getSubform() != null ? field.getSubform().findField(key) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void addProducts(ArrayList<SelectedProduct> products) {
        for (SelectedProduct product : products) {
            // Each product becomes a Gson JSON tree and is applied in list order, so a later
            // product overwrites an earlier product's value for the same name. A product that
            // serialises to something other than an object, such as a null product giving
            // JsonNull, makes getAsJsonObject throw.
            setValues(GsonProvider.getGson().toJsonTree(product).getAsJsonObject());
        }
    }

    @Override
    public void showErrors(Map<String, String> errors) {
        // Only top-level fields are matched. Names with no field are ignored, and fields without
        // an entry keep their current error state.
        for (FormField field : fields) {
            String message = errors.get(field.getDefinition().getName());
            if (message != null) {
                field.getFieldImpl().showError(message);
            }
        }
    }

    /**
     * Validates every visible field (and the sub-form of a product choice or of children).
     */
    @Override
    public boolean hasErrors(boolean showErrors) {
        boolean errors = false;
        for (FormField field : fields) {
            if (field.isVisible()) {
                BaseField impl = field.getFieldImpl();
                // The non-short-circuit |= makes every visible field validate, and show its error
                // when asked, even after an earlier field has failed.
                errors |= !impl.validate(showErrors, null);
                // A ProductChangeNotifier implementation supplies its subproduct state as the
                // sub-form to check; any other implementation uses the field's own sub-form.
                // Hidden fields are skipped entirely.
                FormLayout subform = impl instanceof ProductChangeNotifier
                        ? ((ProductChangeNotifier) impl).getSubproductState() : field.getSubform();
                errors |= subform != null && subform.hasErrors(showErrors);
            }
        }
        return errors;
    }

    @Override
    public FormField getFirstErrorField() {
        // Relies on each implementation's error state from its last validation, and only looks at
        // top-level fields, in list order.
        for (FormField field : fields) {
            if (field.getFieldImpl().hasError()) {
                return field;
            }
        }
        return null;
    }

    @Override
    public int indexOf(FormField field) {
        return fields.indexOf(field);
    }

    @Override
    public FormField getFieldAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list; indexOf above gives -1
        // for a field not in it.
        return fields.get(index);
    }
}
