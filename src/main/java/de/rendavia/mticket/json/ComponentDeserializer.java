/*
 * Gson deserializer that turns a JSON component object into the Component subclass named by its
 * "type" string, with one branch per supported type. Most branches hand the element back to the
 * context with the concrete class, so the invoking Gson's adapters apply to the fields. The
 * "animated_image" branch builds its own Gson with AnimationTypeDeserializer registered for
 * Animation, so nested animations resolve to the linear or circular subclass. A non-object
 * element, a missing or non-primitive "type", or an unlisted type yields null.
 */
package de.rendavia.mticket.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.ticket.AnalogClockComponent;
import de.rendavia.mticket.model.ticket.AnimatedImageComponent;
import de.rendavia.mticket.model.layout.Animation;
import de.rendavia.mticket.model.ticket.ColorComponent;
import de.rendavia.mticket.model.ticket.Component;
import de.rendavia.mticket.model.ticket.CountdownSecurityComponent;
import de.rendavia.mticket.model.ticket.CountupSecurityComponent;
import de.rendavia.mticket.model.ticket.GradientColorComponent;
import de.rendavia.mticket.model.ticket.GyroscopeImageComponent;
import de.rendavia.mticket.model.ticket.ImageComponent;
import de.rendavia.mticket.model.layout.InheritComponent;
import de.rendavia.mticket.model.ticket.SecurityDotsComponent;
import de.rendavia.mticket.model.ticket.TextComponent;

import java.lang.reflect.Type;

public final class ComponentDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize( JsonElement componentElement, Type type,
                                     JsonDeserializationContext context ) {

        Component component = null;

        if( componentElement.isJsonObject() ) {
            JsonObject componentJson = componentElement.getAsJsonObject();
            // getAsString also accepts numeric and boolean primitives, so a type of 5 is read as
            // "5" and then simply matches no branch.
            if( componentJson.has( "type" ) && componentJson.get( "type" ).isJsonPrimitive() ) {
                String componentType = componentJson.get( "type" ).getAsString();
                if( componentType.equals( "inherit" ) ) {
                    // An inherit component is created empty, and no other field of the JSON object
                    // is read for it.
                    component = new InheritComponent();
                } else if( componentType.equals( "text" ) ) {
                    component = context.deserialize( componentElement, TextComponent.class );
                } else if( componentType.equals( "color" ) ) {
                    component = context.deserialize( componentElement, ColorComponent.class );
                } else if( componentType.equals( "gradient_color" ) ) {
                    component = context
                            .deserialize( componentElement, GradientColorComponent.class );
                } else if( componentType.equals( "analog_clock" ) ) {
                    component = context
                            .deserialize( componentElement, AnalogClockComponent.class );
                } else if( componentType.equals( "image" ) ) {
                    component = context.deserialize( componentElement, ImageComponent.class );
                } else if( componentType.equals( "animated_image" ) ) {
                    // This Gson is built anew for each animated image and carries only the
                    // Animation adapter, not the adapters of the Gson that called this
                    // deserializer, so other nested types inside the image are parsed by Gson's
                    // default reflection.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter( Animation.class,
                                                     new AnimationTypeDeserializer() );
                    Gson gson = gsonBuilder.create();
                    component = gson.fromJson( componentElement, AnimatedImageComponent.class );
                } else if( componentType.equals( "countdown_security_method" ) ) {
                    component = context
                            .deserialize( componentElement, CountdownSecurityComponent.class );
                } else if( componentType.equals( "countup_security_method" ) ) {
                    component = context
                            .deserialize( componentElement, CountupSecurityComponent.class );
                } else if( componentType.equals( "security_dots" ) ) {
                    component = context
                            .deserialize( componentElement, SecurityDotsComponent.class );
                } else if( componentType.equals( "gyroscope_image" ) ) {
                    component = context
                            .deserialize( componentElement, GyroscopeImageComponent.class );
                }
            }
        }

        // An unrecognized component comes back as null, so a list of components parsed through
        // this deserializer can hold null entries.
        return component;

    }

}
