/*
 * Reads the owner's input field and error view, checks the trimmed text against the choice's
 * Field2Details, and only on success stores the text on the choice and selects it through the
 * owner.
 */
package de.rendavia.mticket.view.dialog;

import android.content.DialogInterface;
import android.view.View;

import de.rendavia.mticket.view.dialog.model.Choice;
import de.rendavia.mticket.view.dialog.model.Field2Details;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * OK of the extra-text dialog of a choice: checks the text against the choice's length and
 * pattern; an error is shown in the dialog, which stays open; else the choice is selected with the
 * text.
 */
final class Field2ConfirmListener implements DialogInterface.OnClickListener {
    final ChoiceField owner;
    final Choice choice;

    Field2ConfirmListener(ChoiceField owner, Choice choice) {
        this.owner = owner;
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String text = owner.inputField.getText().toString().trim();
        Field2Details details = choice.getField2();
        // Rejects empty text, text longer than a positive length (0 or less means no limit), or
        // text that does not match the whole pattern, since String.matches needs a full match.
        // Example: length 5, "  abcdef " trims to 6 characters and fails.
        if (text.isEmpty()
                || details.getLength() > 0 && text.length() > details.getLength()
                || details.getPattern() != null && !text.matches(details.getPattern())) {
            owner.errorView.setText(owner.getContext().getString(R.string.field2_invalid,
                    details.getLabel()));
            owner.errorView.setVisibility(View.VISIBLE);
        } else {
            // The text is stored before selecting, so selectChoice already sees it.
            choice.setField2Value(text);
            owner.selectChoice(choice);
            dialog.dismiss();
        }
    }
}
