package de.rendavia.mticket.view.dialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.view.validator.FieldValidator;
import de.rentero.mobile.android.wienerlinien.R;

/**
 * Checks how many locations are selected against the "min" and "max" params. A null list counts as
 * 0, and a missing or non-primitive param is skipped.
 */
final class LocationCountValidator extends FieldValidator
{
    final LocationField owner;

    public LocationCountValidator(LocationField field, BaseField field2)
    {
        super(field2, null);
        owner = field;
    }

    @Override
    public final boolean validate(BaseField basefield, boolean flag)
    {
        boolean flag1 = false;
        int j;
        if(owner.locations == null)
            j = 0;
        else
            j = owner.locations.size();
        JsonElement jsonelement = owner.getFieldData().getParams().get("min");
        // "min" is checked first, so only one message is set. With min 1 and nothing selected, the
        // message gets "0".
        if(jsonelement instanceof JsonPrimitive && j < jsonelement.getAsInt())
        {
            setMessage(owner.getContext().getString(R.string.rentero_validator_locationcount_min, String.valueOf(j)));
        } else
        {
            JsonElement maxElement = owner.getFieldData().getParams().get("max");
            if(maxElement instanceof JsonPrimitive && j > maxElement.getAsInt())
            {
                setMessage(owner.getContext().getString(R.string.rentero_validator_locationcount_max, String.valueOf(j)));
            } else
            {
                flag1 = true;
            }
        }
        return flag1;
    }
}
