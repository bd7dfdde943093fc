package de.rendavia.mticket.view.dialog;

import android.content.DialogInterface;

import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.dialog.model.Choice;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>ChoiceField</code> that contains a range of integers as choice items.
 */
public final class RangeChoiceField extends ChoiceField {

    /**
     * Constructs field.
     *
     * @param formField The field form.
     */
    public RangeChoiceField(FormField formField) {
        super(formField);
    }

    @Override
    protected final String getEmptyLabel() {
        // required fields show the first choice as label
        if (getFieldLayout().isRequired()
                && getChoices().size() > 0) {
            // Example: with min 1 the label is "1".
            return getChoices().get(0).getFullKey();
        } else {
            return super.getEmptyLabel();
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    /**
     * Creates one choice for every integer from "min" to "max".
     */
    @Override
    protected final List<Choice> loadChoices() {
        // Both bounds are inclusive: min 2, max 4 gives "2", "3", "4". A max of min - 1 gives an
        // empty list; a lower max makes the ArrayList constructor throw IllegalArgumentException.
        final int lb = getFieldDefinition().getParams().get("min")
                .getAsInt();
        final int ub = getFieldDefinition().getParams().get("max")
                .getAsInt();

        final List<Choice> list = new ArrayList<Choice>(ub - lb
                + 1);
        for (int i = lb; i <= ub; i++) {
            list.add(new Choice(String.valueOf(i)));
        }

        return list;
    }
}
