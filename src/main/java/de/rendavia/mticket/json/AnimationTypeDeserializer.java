/*
 * Gson deserializer that picks the concrete animation class from the JSON object's "type" field.
 * The value "linear" gives LinearAnimation and "circular" gives CircularAnimation. Each is parsed
 * by handing the same element back to the context. ComponentDeserializer registers it on its own
 * Gson for animated image components.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.layout.Animation;
import de.rendavia.mticket.model.ticket.CircularAnimation;
import de.rendavia.mticket.model.ticket.LinearAnimation;

import java.lang.reflect.Type;

public final class AnimationTypeDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize( JsonElement element, Type type,
                                     JsonDeserializationContext context ) {

        Animation animation = null;

        if( element.isJsonObject() ) {
            JsonObject animationJson = element.getAsJsonObject();
            if( animationJson.has( "type" ) && animationJson.get( "type" ).isJsonPrimitive() ) {
                String animationType = animationJson.get( "type" ).getAsString();
                if( animationType.equals( "linear" ) ) {
                    animation = context.deserialize( element, LinearAnimation.class );
                } else if( animationType.equals( "circular" ) ) {
                    animation = context.deserialize( element, CircularAnimation.class );
                }
            }
        }

        // The result is null for a non-object element, a missing or non-primitive "type", or any
        // other type string, so an unknown animation becomes null instead of raising an error.
        return animation;

    }

}
