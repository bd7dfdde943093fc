package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;
import android.widget.EditText;

final class EditConfirmClickListener implements DialogInterface.OnClickListener {
    final EditText editText;
    final ProductFragment outer;
    EditConfirmClickListener(ProductFragment productFragment, EditText editText) {
        outer = productFragment;
        this.editText = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Accepts the entered name only if it is not blank. A blank name shows a message and the
        // dialog is not dismissed here, so the entry can be corrected. If the fragment is
        // detached, the dialog is just closed.
        if (outer.getActivity() != null) {
            String editTextString = editText.getText().toString();
            if (outer.isValidFavoriteName(editTextString)) {
                dialogInterface.dismiss();
                if (outer.saveFavorite(editTextString)) {
                    outer.showFavoriteSavedDialog(editTextString);
                } else {
                    outer.showFavoriteNameExistsDialog(editTextString);
                }
                return;
            }
            outer.showFavoriteNameEmptyMessage(editTextString);
            return;
        }
        dialogInterface.dismiss();
    }
}
