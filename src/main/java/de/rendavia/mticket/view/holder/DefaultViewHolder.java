/*
 * Binds the default field layout's title, content and error TextViews once at construction, then
 * routes the holder's label, value and error calls to them.
 */
package de.rendavia.mticket.view.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rentero.mobile.android.wienerlinien.R;

/**
 * The view of layout rentero_layoutfield_default: label, value and error text.
 */
public class DefaultViewHolder extends FieldViewHolder {
    private final TextView label;
    private final TextView value;
    private final TextView error;

    public DefaultViewHolder(ViewGroup view) {
        super(view);
        label = (TextView) view.findViewById(R.id.title);
        value = (TextView) view.findViewById(R.id.content);
        error = (TextView) view.findViewById(R.id.rentero_layoutfield_error);
    }

    @Override
    public void setLabel(CharSequence text) {
        label.setText(text);
    }

    @Override
    public void setValue(CharSequence text) {
        value.setText(text);
    }

    @Override
    public void setError(CharSequence text) {
        error.setText(text);
        // GONE rather than INVISIBLE, so a hidden error takes no space. Any non-null text, even
        // empty, shows it.
        error.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }
}
