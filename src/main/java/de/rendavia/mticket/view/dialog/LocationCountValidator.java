/*
 * Checks that the owning LocationField holds a number of locations within its optional "min" and
 * "max" params, and counts a null list as zero. On failure it sets a localized message with the
 * current count and returns false. The min check runs first, so each call sets at most one
 * message.
 */
package de.rendavia.mticket.view.dialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.view.validator.FieldValidator;
import de.rentero.mobile.android.wienerlinien.R;

final class LocationCountValidator extends FieldValidator
{
    final LocationField owner;

    public LocationCountValidator(LocationField owner, BaseField field)
    {
        super(field, null);
        this.owner = owner;
    }

    @Override
    public final boolean validate(BaseField field, boolean showErrors)
    {
        boolean valid = false;
        int count;
        if(owner.locations == null)
            count = 0;
        else
            count = owner.locations.size();
        JsonElement minElement = owner.getFieldData().getParams().get("min");
        // A missing or non-primitive "min" skips the lower bound. For example, with min 2 and one
        // location, the min message is set with "1" and the result is false.
        if(minElement instanceof JsonPrimitive && count < minElement.getAsInt())
        {
            setMessage(owner.getContext().getString(R.string.rentero_validator_locationcount_min, String.valueOf(count)));
        } else
        {
            JsonElement maxElement = owner.getFieldData().getParams().get("max");
            if(maxElement instanceof JsonPrimitive && count > maxElement.getAsInt())
            {
                setMessage(owner.getContext().getString(R.string.rentero_validator_locationcount_max, String.valueOf(count)));
            } else
            {
                valid = true;
            }
        }
        return valid;
    }
}
