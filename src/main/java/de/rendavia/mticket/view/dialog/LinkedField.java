/*
 * A field with no view whose only output is the JSON payload. At fill time it asks the
 * StringSource given to setSource for a value and writes that through putJsonValue. Clicks, events
 * and display values are ignored.
 */
package de.rendavia.mticket.view.dialog;

import android.view.LayoutInflater;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.product.FieldDefinition;
import de.rendavia.mticket.view.FormField;
import de.rendavia.mticket.view.holder.FieldHolder;

public final class LinkedField extends BaseField
{
    private StringSource source;

    public LinkedField(FormField formfield)
    {
        super(formfield);
    }

    @Override
    public final void fillJson(JsonObject jsonobject, boolean finished, boolean payEndpoint)
    {
        // Nothing is written until setSource is called, so the source must be set before fillJson
        // runs.
        if(source != null)
            putJsonValue(jsonobject, source.getLinkedValue());
    }

    @Override
    protected final FieldHolder createView(LayoutInflater layoutinflater, FieldDefinition fielddefinition)
    {
        return null;
    }

    @Override
    protected final void dispatchEvent(FieldHolder fieldholder, String s, int i)
    {
    }

    @Override
    protected final void onFieldClick(FieldHolder fieldholder)
    {
    }

    public final void setSource(StringSource stringsource)
    {
        source = stringsource;
    }

    @Override
    public final void setDisplayValue(String s)
    {
    }
}
