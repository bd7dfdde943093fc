package de.rendavia.mticket.buyticket.product;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

final class SoftInputFocusListener implements View.OnFocusChangeListener {
    final Dialog dialog;
    final ProductFragment outer;
    SoftInputFocusListener(ProductFragment productFragment, Dialog dialog) {
        outer = productFragment;
        this.dialog = dialog;
    }

    @Override
    public final void onFocusChange(View view, boolean isHasFocus) {
        if (isHasFocus) {
            // The keyboard opens as soon as the field gains focus. Losing focus changes nothing.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
