package de.rendavia.mticket.buyticket.product;

import android.app.Dialog;
import android.view.View;

final class SoftInputFocusListener implements View.OnFocusChangeListener {
    final Dialog dialog;
    final ProductFragment outer;
    SoftInputFocusListener(ProductFragment productFragment, Dialog dialog2) {
        outer = productFragment;
        dialog = dialog2;
    }

    @Override
    public final void onFocusChange(View view, boolean isHasFocus) {
        if (isHasFocus) {
            // 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens as soon as the field
            // gains focus. Losing focus changes nothing.
            dialog.getWindow().setSoftInputMode(5);
        }
    }
}
