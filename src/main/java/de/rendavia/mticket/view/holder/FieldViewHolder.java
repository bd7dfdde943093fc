/*
 * Gives subclasses the root view as a ViewGroup to add child views to.
 */
package de.rendavia.mticket.view.holder;

import android.view.ViewGroup;

/**
 * A field view that other views can be added to.
 */
public class FieldViewHolder extends FieldHolder {

    public FieldViewHolder(ViewGroup view) {
        super(view);
    }

    public ViewGroup getContainer() {
        // The cast always holds because the constructor only takes a ViewGroup.
        return (ViewGroup) getView();
    }
}
