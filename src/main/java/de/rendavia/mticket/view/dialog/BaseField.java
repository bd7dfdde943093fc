/*
 * Base for every input of a product form: it keeps the field's string value and shown error, its
 * validators and its view holder, and reports each value change to its FormField, which also
 * supplies the context, definition and required and read-only flags. A form calls inflateView so
 * subclasses build the view in createView; values reach the field through restoreValue or setValue
 * and leave it through fillJson, collectValues or fillParams. validate runs the validators in
 * order and shows the first failure, and onFormChanged re-checks a shown error. A dialog opened by
 * showDialog sets a flag that survives onSaveState and is taken once by takeResultRequest.
 */
package de.rendavia.mticket.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.TicketBaseFragment;
import de.rendavia.mticket.model.form.FormItem;
import de.rendavia.mticket.model.form.FormValue;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.FieldEntry;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldEventListener;
import de.rendavia.mticket.view.FormBuilder;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.FormLayout;
import de.rendavia.mticket.view.MultiFieldHost;
import de.rendavia.mticket.view.ProductGroupController;
import de.rendavia.mticket.view.ValidationResult;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.holder.FieldHolder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.validation.RequiredValidator;
import de.rendavia.mticket.view.validator.FieldValidator;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Value, validation and view of one form field. The value is written as JSON and as a request
 * parameter under the field's name; a required field gets a {@link RequiredValidator}; a click on
 * the view goes to {@link #onFieldClick}. Changes are reported to the {@link FormField}.
 */
public abstract class BaseField {

    /**
     * The validators of a field, looked up by type.
     */
    public static final class Validators extends ArrayList<FieldValidator> {
        /**
         * @return the index of the first validator of that type, -1 if none
         */
        public int indexOfType(Class<?> type) {
            // Matches subclasses too, since isInstance is used; e.g.
            // indexOfType(RequiredValidator.class) gives 0 for a required field, as the
            // constructor adds that validator first.
            for (int i = 0; i < size(); i++) {
                if (type.isInstance(get(i))) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Gives this field its context, definition, flags and event listener; several getters return
     * it under different names.
     */
    private final FormField formField;
    private final boolean clickable;
    private final Validators validators = new Validators();
    /**
     * Null until inflateView runs; every view update checks for null, so values set earlier are
     * stored but not shown by this class.
     */
    private FieldHolder holder;
    private String value;
    /**
     * Null means no error shown; an empty string still counts as an error for hasError.
     */
    private String error;
    /**
     * Set by showDialog and read once by takeResultRequest; it is saved in the state bundle so it
     * outlives a recreated fragment.
     */
    private boolean resultRequested;

    public BaseField(FormField formField) {
        this(formField, true);
    }

    /**
     * @param clickable whether a click on the field's view goes to {@link #onFieldClick}
     */
    public BaseField(FormField formField, boolean clickable) {
        this.formField = formField;
        this.clickable = clickable;
        // The required check goes in first, so it runs before any validator added later and its
        // message wins. getContext must already work here, as the FormField is asked during
        // construction.
        if (formField.isRequired()) {
            validators.add(new RequiredValidator(this, getContext().getString(R.string.field_required)));
        }
    }

    public Context getContext() {
        return formField.getContext();
    }

    public Context getResourceContext() {
        return getContext();
    }

    public FieldDefinition getFieldDefinition() {
        return formField.getDefinition();
    }

    public FormField getFieldLayout() {
        return formField;
    }

    public FormField getParentLayout() {
        return formField;
    }

    public String getParentKey() {
        return formField.getParentKey();
    }

    /**
     * @return the field row, which gives the definition's params, type and id
     */
    public FormField getFieldData() {
        return formField;
    }

    public String getType() {
        return formField.getType();
    }

    /**
     * @return the fragment of the field's form, null without one
     */
    public TicketBaseFragment getHost() {
        FormBuilder form = formField.getForm();
        // A field not in a form, or a form without a fragment, gives null.
        return form != null ? form.getFragment() : null;
    }

    /**
     * @return the field that embeds this field's form, null if none does
     */
    public MultiFieldHost getListener() {
        FormLayout form = formField.getParentForm();
        // Only a form run by a ProductGroupController has an embedding host; any other parent form
        // gives null.
        return form instanceof ProductGroupController ? ((ProductGroupController) form).getHost() : null;
    }

    public FieldEventListener getFieldEventListener() {
        return formField;
    }

    public Validators getValidators() {
        return validators;
    }

    protected FieldHolder getHolder() {
        return holder;
    }

    private String getName() {
        return getFieldDefinition().getName();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // The view is updated before the change is reported, so listeners see the new value.
        setDisplayValue(value);
        notifyChanged();
    }

    /**
     * Sets a stored value; null and "{}" mean none.
     */
    public void restoreValue(String value) {
        // Stored values come back through here: a missing value and an empty JSON object leave the
        // current value alone instead of clearing it.
        if (value != null && !"{}".equals(value)) {
            setValue(value);
        }
    }

    public void setValueFromElement(JsonElement element) {
        if (element != null && !element.isJsonNull()) {
            // A JSON primitive gives its raw text, e.g. the string "abc" gives abc without quotes;
            // objects and arrays keep their JSON text, and an empty object is then dropped by
            // restoreValue.
            restoreValue(element.isJsonPrimitive() ? element.getAsString() : element.toString());
        }
    }

    /**
     * Takes and shows the value without reporting a change.
     */
    public void setDisplayValue(String value) {
        // No change is reported here, so restoring state or rebinding neither clears the error nor
        // fires listeners.
        this.value = value;
        setDisplayText(value);
    }

    public void setDisplayText(CharSequence text) {
        if (holder != null) {
            holder.setValue(text);
        }
    }

    public void setLabel(CharSequence label) {
        if (holder != null) {
            holder.setLabel(label);
        }
    }

    public void putJsonValue(JsonObject json, String value) {
        json.addProperty(getName(), value);
    }

    public void putJsonValue(JsonObject json, JsonElement value) {
        json.add(getName(), value);
    }

    public void putValue(JsonObject json, String value) {
        putJsonValue(json, value);
    }

    public void putValue(JsonObject json, JsonElement value) {
        putJsonValue(json, value);
    }

    /**
     * Writes the value for a request (finished) or for storing it.
     */
    public void fillJson(JsonObject json, boolean finished, boolean payEndpoint) {
        // Storing (not finished) keeps empty strings so they restore as empty; a finished request
        // leaves them out.
        collectValues(json, !finished, false);
    }

    public void collectValues(JsonObject json, boolean includeEmpty, boolean includeHidden) {
        String value = getValue();
        // A null value is never written; an empty string only when includeEmpty is set.
        if (value != null && (includeEmpty || !value.isEmpty())) {
            putValue(json, value);
        }
    }

    /**
     * Puts the value under the field's name, if there is one (and it is valid, if asked).
     */
    public void fillParams(Map<String, String> params, boolean onlyValid) {
        String value = getValue();
        // With onlyValid the validators run without showing errors, so an invalid value is left
        // out of the request.
        if (value != null && (!onlyValid || isValid())) {
            params.put(getName(), value);
        }
    }

    public FieldEntry createEntry(FormValue value) {
        return new FieldEntry(this, value);
    }

    /**
     * Takes an item added to the form; a plain field has no use for it.
     */
    public void addItem(FormItem item) {
    }

    /**
     * Told the result of validating the form this field embeds; a plain field embeds none.
     */
    public void onValidated(ValidationResult result) {
    }

    public boolean isRequiredField() {
        return formField.isRequired();
    }

    public boolean isValid() {
        return validate(false, null);
    }

    /**
     * @return whether an error is shown
     */
    public boolean hasError() {
        return error != null;
    }

    public boolean isReadOnly() {
        return formField.isReadOnly();
    }

    public boolean isValidSelection(boolean required) {
        // Empty means null or "" by TextUtils.isEmpty; a field that is not required always passes.
        return !required || !TextUtils.isEmpty(getValue());
    }

    /**
     * Runs the validators. If showErrors, the first failing one's message is shown, or a valid
     * field's error cleared. An invalid field adds its entry to the list, if given.
     */
    public boolean validate(boolean showErrors, List<FieldEntry> entries) {
        FieldValidator failed = null;
        // Stops at the first failing validator, so only its message is shown and later validators
        // do not run.
        for (FieldValidator validator : validators) {
            if (!validator.validate(this, showErrors)) {
                failed = validator;
                break;
            }
        }
        if (showErrors) {
            // A failing validator without a message still shows an empty string, which keeps
            // hasError true; passing clears with null.
            showError(failed == null ? null : failed.getMessage() != null ? failed.getMessage() : "");
        }
        if (failed != null && entries != null) {
            // createEntry gets a null FormValue here, so the entry only points at this field.
            entries.add(createEntry(null));
        }
        return failed == null;
    }

    /**
     * @param message the error to show, null to clear it
     */
    public void showError(String message) {
        error = message;
        if (holder != null) {
            holder.setError(message);
        }
    }

    /**
     * @return the field's view, null if it has none
     */
    protected abstract FieldHolder createView(LayoutInflater inflater, FieldDefinition definition);

    /**
     * @return the default field view with the label, the input in place of the value text
     */
    protected DefaultViewHolder createDefaultView(LayoutInflater inflater, View input) {
        // Inflated with the form field as parent for layout params but not attached; the content
        // text view is hidden and the input put at index 1, right after the first child.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_default,
                formField, false);
        DefaultViewHolder holder = new DefaultViewHolder(layout);
        holder.setLabel(getFieldDefinition().getLabel());
        layout.findViewById(R.id.content).setVisibility(View.GONE);
        layout.addView(input, 1);
        return holder;
    }

    /**
     * Makes the field's view.
     *
     * @return the view, null for a field without one
     */
    public View inflateView(LayoutInflater inflater) {
        // Assigned only after createView returns, so setDisplayText and showError calls made
        // inside createView do nothing to the view.
        holder = createView(inflater, getFieldDefinition());
        if (holder == null) {
            return null;
        }
        if (clickable) {
            // The read-only flag is read at click time, so a field made read-only later ignores
            // taps without building its view again.
            holder.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isReadOnly()) {
                        onFieldClick(holder);
                    }
                }
            });
        }
        return holder.getView();
    }

    /**
     * Called when the field's view is bound to its input (on a click).
     */
    protected void onBound(FieldViewHolder holder) {
    }

    protected void onFieldClick(FieldHolder holder) {
        onFieldClicked();
    }

    public void onFieldClicked() {
        // Only a FieldViewHolder can be bound; plain FieldHolder views skip onBound.
        if (holder instanceof FieldViewHolder) {
            onBound((FieldViewHolder) holder);
        }
    }

    /**
     * Passes an action of the field's view (a server button's name) to the form's fragment.
     */
    protected void dispatchEvent(FieldHolder holder, String action, int type) {
        TicketBaseFragment host = getHost();
        if (host != null) {
            // Without a fragment the action is dropped.
            host.performFieldAction(action, this);
        }
    }

    /**
     * Shows the dialog in the form's fragment; its result is handed to this field.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        // The flag is set before the dialog shows and is saved with the state; getHost must not be
        // null at this point.
        resultRequested = true;
        dialog.show(getHost().getFragmentManager(), tag);
    }

    /**
     * @return whether this field waits for a result; the request is taken
     */
    public boolean takeResultRequest() {
        // Read and clear: a second call returns false, so one request yields one result.
        boolean requested = resultRequested;
        resultRequested = false;
        return requested;
    }

    /**
     * Called when an input dialog closes with its value taken.
     */
    public void onDialogFinished() {
    }

    public void setEnabled(boolean enabled) {
        if (holder != null) {
            holder.getView().setEnabled(enabled);
        }
    }

    /**
     * Enables or disables the field's view and all views in it.
     */
    public void setEnabledRecursive(boolean enabled) {
        setEnabled(enabled);
        if (holder != null) {
            // Walks every child view, so inputs nested in the layout are switched too, not only
            // the root.
            setEnabled(holder.getView(), enabled);
        }
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onDestroyView() {
    }

    public void onSaveState(Bundle state) {
        // The key includes the parent key and field name, so each field of a form keeps its own
        // flag in a shared bundle.
        state.putBoolean(buildKey(BaseField.class, "RESULT_REQUESTED"), resultRequested);
    }

    public void onRestoreState(Bundle state) {
        resultRequested = state.getBoolean(buildKey(BaseField.class, "RESULT_REQUESTED"));
    }

    /**
     * @return a state key of this field, e.g. "…LocationField.null.start.REQ_PERMISSION"
     */
    public String buildKey(Class<?> type, String key) {
        return type.getName() + "." + getParentKey() + "." + getName() + "." + key;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called when another field of the form changed: a shown error is checked again.
     */
    public void onFormChanged() {
        if (hasError()) {
            // Only a field already showing an error is validated again; a field never shown as
            // invalid stays quiet when others change.
            validate(true, null);
        }
    }

    /**
     * Clears a shown error and reports the change.
     */
    protected void notifyChanged() {
        // The error is cleared before listeners run, so an edit always removes the old message
        // until validation shows it again.
        showError(null);
        getFieldEventListener().onFieldEvent(new FieldEvent(FieldEvent.CHANGED));
    }
}
