/*
 * Gson deserializer that resolves a MobilePayInfo value to MobilePayData when the object's "type"
 * field is "MobilePay", with the field parsing delegated to the context.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.payment.MobilePayData;
import de.rendavia.mticket.model.payment.MobilePayInfo;

import java.lang.reflect.Type;

public final class MobilePayDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize( JsonElement element, Type type, JsonDeserializationContext context ) {

        MobilePayInfo mobilePayInfo = null;

        if( element.isJsonObject() ) {

            JsonObject mobilePayInfoJson = element.getAsJsonObject();
            if( mobilePayInfoJson.has( "type" ) && mobilePayInfoJson.get( "type" ).isJsonPrimitive() ) {

                String mobilePayInfoType = mobilePayInfoJson.get( "type" ).getAsString();
                // The comparison is case-sensitive, so "mobilepay" does not match. Any other type,
                // a missing type or a non-object element returns null.
                if ( mobilePayInfoType.equals( "MobilePay" )) {
                    mobilePayInfo = context.deserialize( element, MobilePayData.class );
                }
            }
        }

        return mobilePayInfo;

    }

}
