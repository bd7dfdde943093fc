package de.rendavia.mticket.buyticket.product;

import android.content.DialogInterface;
import android.widget.EditText;

final class EditConfirmClickListener implements DialogInterface.OnClickListener {
    final EditText editText;
    final ProductFragment outer;
    EditConfirmClickListener(ProductFragment productFragment, EditText editText2) {
        outer = productFragment;
        editText = editText2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Accepts the entered value only if it is within the drop price bounds. An out-of-range
        // value shows a message and the dialog is not dismissed here, so the entry can be
        // corrected. If the fragment is detached, the dialog is just closed.
        if (outer.getActivity() != null) {
            String editTextString = editText.getText().toString();
            if (outer.isNumberWithinDropPriceBounds(editTextString)) {
                dialogInterface.dismiss();
                if (outer.saveFavorite(editTextString)) {
                    outer.showFavoriteSavedDialog(editTextString);
                } else {
                    outer.showFavoriteNameExistsDialog(editTextString);
                }
                return;
            }
            outer.showNumberOutOfBoundsMessage(editTextString);
            return;
        }
        dialogInterface.dismiss();
    }
}
