package de.rendavia.mticket.view.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.common.JsonHelper;
import de.rendavia.mticket.common.Logger;
import de.rendavia.mticket.util.StringUtil;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.dialog.model.Choice;
import de.rendavia.mticket.view.dialog.model.Field2Details;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.validation.RequiredValidator;
import de.rentero.mobile.android.wienerlinien.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A choice field opens a dialog with a list of predefined choices.
 */
public class ChoiceField extends FormatField {
    private static final String TAG = ChoiceField.class.getSimpleName();

    /**
     * The selected choice.
     */
    private Choice selectedChoice;

    /**
     * Buffer for the parsed choices.
     */
    private List<Choice> choices;

    private ViewGroup dialogLayout;

    /**
     * These point into the most recent field2 dialog; each showInputDialog replaces them.
     */
    TextView errorView;
    EditText inputField;

    /**
     * Constructs field.
     *
     * @param formField The field form.
     */
    public ChoiceField(FormField formField) {
        super(formField);

        // override error message for required fields
        int index = getValidators().indexOfType(RequiredValidator.class);
        if (index >= 0) {
            RequiredValidator rf = (RequiredValidator) getValidators().get(index);
            // An empty message is replaced with the field_required text.
            if (StringUtil.isEmpty(
                    rf.getMessage())) {
                rf.setMessage(getContext().getString(R.string.field_required));
            }
        }
    }

    /**
     * Returns all possible choices for that field.
     */
    public List<Choice> getChoices() {
        // Cached after the first load. A null result is not cached, so loading repeats.
        if (choices == null) {
            choices = loadChoices();
        }

        return choices;
    }

    /**
     * Parses and returns the choices from the field definition.
     *
     * @return The choices.
     */
    protected List<Choice> loadChoices() {
        final List<Choice> list = new ArrayList<Choice>();

        // parse list of choices
        JsonElement elements = getFieldLayout().getDefinition().getParams().get("choices");
        // A missing or non-array "choices" yields an empty list, never null.
        if (JsonHelper.isNull(elements) || !elements.isJsonArray()) {
            // invalid list
            choices = list;
            return list;
        }

        JsonArray array = elements.getAsJsonArray();

        // do all the parsing in a try-catch block
        for (int i = 0; i < array.size(); i++) {
            // Each entry is parsed on its own. One lacking "key" or "value" is logged and skipped,
            // and the others are kept.
            try {
                // get current choice item
                final JsonObject elem = array.get(i).getAsJsonObject();

                // extract key
                JsonElement subelem = elem.get("key");
                if (JsonHelper.isNull(subelem)) {
                    throw new JsonParseException("missing key");
                }
                final String key = subelem.getAsString();

                // extract value
                JsonElement subelem2 = elem.get("value");
                if (JsonHelper.isNull(subelem2)) {
                    throw new JsonParseException("missing value");
                }
                final String value = subelem2.getAsString();

                // extract field2
                int field2Length = 0;
                // Optional members default to length 0, null texts and semester 0.
                subelem = elem.get("field2_length");
                if (!JsonHelper.isNull(subelem)) {
                    field2Length = subelem.getAsInt();
                }

                String field2Label = null;
                subelem = elem.get("field2_label");
                if (!JsonHelper.isNull(subelem)) {
                    field2Label = subelem.getAsString();
                }

                String field2Hint = null;
                subelem = elem.get("field2_hint");
                if (!JsonHelper.isNull(subelem)) {
                    field2Hint = subelem.getAsString();
                }

                String field2Pattern = null;
                subelem = elem.get("field2_pattern");
                if (!JsonHelper.isNull(subelem)) {
                    field2Pattern = subelem.getAsString();
                }

                // Extract semester
                int semesterTypeId = 0;
                subelem = elem.get("semester_type_id");
                if (!JsonHelper.isNull(subelem)) {
                    semesterTypeId = subelem.getAsInt();
                }

                final Field2Details field2 = new Field2Details(field2Length, field2Label, field2Hint, field2Pattern);

                list.add(new Choice(key, value, field2, semesterTypeId));
            } catch (JsonParseException e) {
                Logger.log(TAG, "createChoices", e);
            }
        }

        // Also fills the cache when called directly instead of through getChoices.
        choices = list;
        return list;
    }

    /**
     * Shows the price beside the field's label.
     */
    public final void setPriceLabel(String price) {
        setLabel(getFieldDefinition().getLabel() + "  " + price);
    }

    /**
     * Returns the selected choice.
     */
    public final Choice getSelectedChoice() {
        return selectedChoice;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    protected final void bindValue(FieldViewHolder holder, String value,
                                   int keySelector) {

        Choice choice = findChoice(value);

        // keySelector 1 shows the choice's display value, e.g. "Two" for key "2". Otherwise, or
        // for an unknown key, the raw value is shown.
        super.bindValue(holder, (choice == null
                || keySelector != 1 ? value : choice.getValue()),
                keySelector);
    }

    /**
     * Keys are compared exactly, so a value with a "|" field2 suffix must be split by parseValue
     * first.
     */
    public final Choice findChoice(String value) {
        Choice choice = null;

        if (value == null) {
            return null;
        }

        // The selected choice is checked first to avoid scanning the list.
        Choice selected = selectedChoice;
        // check for choice (look for specific key)
        if (selected != null
                && selected.getKey()
                .equals(value)) {
            choice = selected;
        } else { // otherwise request choices
            for (Choice next : getChoices()) {
                if (next.getKey().equals(value)) {
                    choice = next;
                    break;
                }
            }
        }
        return choice;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectValues(JsonObject obj, boolean includeEmpty,
                              boolean includeHidden) {
        final Choice choice = selectedChoice;

        // append selected choice
        if (choice != null) {
            // Nothing is written when no choice is selected.
            putValue(obj, choice.getFullKey());
        }
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                // Neutral leaves the selection unchanged.
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                selectChoice(null);
                dialog.dismiss();
                break;
            default:
                if (which < 0 || which >= getChoices().size()) {
                    return;
                }

                // The list dialog is closed before a field2 dialog may open on top.
                dismissDialog();
                Choice choice
                        = getChoices().get(which);

                if (choice != null && choice.hasField2()) {
                    showInputDialog(choice);
                } else {
                    // Compared by reference, so picking the selected instance again does not
                    // select it again.
                    if (choice != selectedChoice) {
                        selectChoice(choice);
                    }
                }
                break;
        }
    }

    /**
     * Shows a secondary dialog for the field2 input of the given choice.
     *
     * @param choice The choice that needs a field2 input.
     */
    protected final void showInputDialog(
            final Choice choice) {
        // attach new dialog for secondary user inputs:
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext());
        builder.setTitle(choice.getField2().getLabel());
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new layout is inflated on every call; the dialog's views are not reused.
        dialogLayout = (LinearLayout) inflater.inflate(
                R.layout.field2_dialog, getFieldLayout(), false);

        String hint = choice.getField2().getHint();
        // The hint row is shown only for a non-empty hint.
        if (hint != null && hint.length() > 0) {
            TextView hintView = (TextView) dialogLayout.findViewById(R.id.field2_hint);
            hintView.setText(choice.getField2().getHint());
            hintView.setVisibility(View.VISIBLE);
        }

        inputField = (EditText) dialogLayout.findViewById(R.id.field2_input);
        // Prefilled with the field2 value stored on the choice.
        inputField.setText(choice.getField2Value());
        errorView = (TextView) dialogLayout.findViewById(R.id.field2_error);

        builder.setView(dialogLayout);

        Field2ConfirmListener l = new Field2ConfirmListener(this, choice);

        builder.setPositiveButton(R.string.dialog_set, l);

        builder.setNegativeButton(R.string.dialog_cancel, new Field2CancelListener(this));

        final AlertDialog dialog = builder.create();

        // show secondary input dialog
        dialog.show();
        // Focused after show(), once the view is attached to the window.
        ViewUtils.focusAndSelectEnd(inputField);

        // Route the positive button through the listener, so that it
        // decides itself whether the dialog is closed.
        DialogButtonListener onClickListener = new DialogButtonListener(dialog, l,
                DialogInterface.BUTTON_POSITIVE);
        // getButton returns the button only after show(). Replacing its listener bypasses the
        // automatic dismiss, so l decides when to close; the negative button keeps the default
        // dismiss.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onClickListener);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public final AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
        // Required fields get no delete or cancel button.
        if (!getFieldLayout().isRequired()) {
            builder.setNegativeButton(getResourceContext().getString(R.string.dialog_delete),
                    this);
            builder.setNeutralButton(getResourceContext().getString(R.string.dialog_cancel), this);
        }

        List<Choice> choices = getChoices();
        // Item positions equal indices in getChoices(), which onClick uses as which.
        String texts[] = new String[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            texts[i] = choices.get(i).getValue();
        }
        builder.setItems(texts, this);

        return builder;
    }

    /**
     * Selects the choice with the specified (field) key. Falls back to a choice with
     * that value if the key contains no field2 part.
     */
    @Override
    public final void setSelectedKey(String key) {
        // call format field's method
        super.setSelectedKey(key);

        // The base key is updated even for null.
        if (key == null) {
            selectedChoice = null;
            return;
        }

        // parse key
        Choice parsed = parseValue(key);

        // search for choice item
        Choice choice
                = findChoice(parsed.getKey());
        // A key match copies the field2 part onto the cached choice, e.g. "3|ABC" sets "ABC" on
        // choice "3".
        if (choice != null) {
            choice.setField2Value(parsed.getField2Value());
        } else if (!key.contains("|")) {
            if (key != null) {
                choice = selectedChoice;

                if (choice != null
                        && choice.getValue().equals(
                        key)) {
                } else {
                    choice = null;
                    for (Choice next : getChoices()) {
                        if (next.getValue().equals(key)) {
                            choice = next;
                            break;
                        }
                    }
                }
            } else {
                choice = null;
            }
        }

        selectedChoice = choice;
    }

    /**
     * Sets or resets the selected choice.
     */
    public void selectChoice(Choice choice) {
        // selectedChoice is set after the base call.
        if (choice == null) {
            super.setSelectedKey(null);
        } else {
            // call format field's method
            super.setValue(choice.getFullKey());
        }

        selectedChoice = choice;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public void setValue(String value) {
        // check if value is valid
        boolean validValue = findChoice(parseValue(value).getKey()) != null;
        // Unknown keys are ignored and the selection stays. The value must not be null because
        // parseValue dereferences it.
        if (validValue) {
            setSelectedKey(value);
        }
    }

    /**
     * Parses a raw value into a <code>Choice</code> holding the key and the field2 value.
     *
     * @param key The value of the choice item.
     * @return The <code>Choice</code>
     */
    private static Choice parseValue(String key) {
        String field2Value = null;

        // a field2 value may be appended to the key, separated by "|"
        int idx = key.indexOf("|");
        // Split at the first "|": "5|A|B" gives key "5" and field2 "A|B". Without "|", field2
        // stays null.
        if (idx >= 0) {
            field2Value = key.substring(idx + 1);
            key = key.substring(0, idx);
        }

        Choice choice = new Choice(key, null);
        choice.setField2Value(field2Value);

        return choice;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public void fillParams(Map<String, String> target,
                           boolean onlyValidParams) {
        final Choice choice = selectedChoice;
        // Skipped when nothing is selected, or when only valid params are wanted and the field is
        // invalid.
        if (choice != null
                && (!onlyValidParams || isValid())) {
            // The parameter carries the display text from getValueString, not the key.
            target.put(getParamName(), getValueString());
        }
    }

    /**
     * {@InheritDoc}
     * <p>
     * Returns the key of the selected choice.
     */
    @Override
    public final String getSelectedKey() {
        return selectedChoice != null ? selectedChoice.getFullKey() : null;
    }

    /**
     * {@InheritDoc}
     * <p>
     * Returns the key of the selected choice.
     */
    @Override
    public final String getValue() {
        // value == key.
        return getSelectedKey();
    }

    /**
     * {@InheritDoc}
     * <p>
     * Appends custom field2 value to returned value.
     */
    @Override
    protected final String getValueString() {
        String value = null;

        if (selectedChoice != null) {
            Choice choice = selectedChoice;
            if (choice.getField2Value() != null) {
                // Example: value "Student" with field2 "123" gives "Student(123)"; the result is
                // null when nothing is selected.
                value = choice.getValue() + "(" + choice.getField2Value() + ")";
            } else {
                value = choice.getValue();
            }
        }

        return value;
    }
}
