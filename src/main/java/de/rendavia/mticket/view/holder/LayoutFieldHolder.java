/*
 * Marks a holder whose root is a LinearLayout holding other fields.
 */
package de.rendavia.mticket.view.holder;

import android.widget.LinearLayout;

/**
 * A field view that is a layout of other fields.
 */
public class LayoutFieldHolder extends FieldHolder {

    public LayoutFieldHolder(LinearLayout layout) {
        super(layout);
    }
}
