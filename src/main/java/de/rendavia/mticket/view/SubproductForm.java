/*
 * Holds the form of one chosen sub-product as a field form layout. Field changes raise a CHANGED
 * event on the listener, collected values get the product id added, and lifecycle calls are
 * dispatched to the fields.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.ParameterResult;

import java.util.List;

/**
 * The form of the sub-product chosen in a ProductChoiceField. Its values carry "product_id";
 * its changes go to the event listener.
 */
public class SubproductForm extends FieldFormLayout {

    /**
     * Written into the collected JSON as a string, e.g. 42 becomes "42".
     */
    private final long productId;
    /**
     * May be null; changes are then not reported.
     */
    private FieldEventListener eventListener;

    public SubproductForm(Context context, List<FormField> fields, long productId,
            FormLayout parentForm) {
        super(fields, null);
        this.productId = productId;
    }

    public void setEventListener(FieldEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    void notifyChanged(FormField field) {
        if (eventListener != null) {
            eventListener.onFieldEvent(new FieldEvent(FieldEvent.CHANGED));
        }
    }

    public void resume() {
        dispatch(RESUME);
    }

    public void pause() {
        dispatch(PAUSE);
    }

    public void destroy() {
        // Dispatches DESTROY, not the DESTROY_VIEW that ProductGroupController sends.
        dispatch(DESTROY);
    }

    @Override
    public void collectValues(JsonObject json, boolean includeEmpty, boolean includeHidden) {
        // The superclass fills the values first, so the "product_id" added afterwards replaces any
        // value a field wrote under that key.
        super.collectValues(json, includeEmpty, includeHidden);
        json.addProperty("product_id", String.valueOf(productId));
    }

    public ParameterResult getParameters(boolean onlyValid) {
        return parameters(onlyValid);
    }
}
