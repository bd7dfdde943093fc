/*
 * Gson deserializer for payment methods that is keyed on the "id" field rather than on a type
 * field. The id "mobile_pay" is parsed as MobilePayMethod, and every other id is parsed as the
 * plain PaymentMethod class.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.MobilePayMethod;
import de.rendavia.mticket.model.PaymentMethod;

import java.lang.reflect.Type;

public final class PaymentMethodDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize( JsonElement element, Type type, JsonDeserializationContext context ) {

        PaymentMethod paymentMethod = null;

        if( element.isJsonObject() ) {
            JsonObject paymentMethodJson = element.getAsJsonObject();
            // An object without a primitive id yields null, not a base PaymentMethod; the base
            // class serves only as the fallback for an id that is present.
            if( paymentMethodJson.has( "id" ) && paymentMethodJson.get( "id" )
                    .isJsonPrimitive() ) {
                String paymentMethodId = paymentMethodJson.get( "id" ).getAsString();
                if ( paymentMethodId.equals( "mobile_pay" )) {
                    paymentMethod = context.deserialize( element, MobilePayMethod.class );
                } else {
                    paymentMethod = context.deserialize( element, PaymentMethod.class );
                }
            }
        }

        return paymentMethod;

    }

}
