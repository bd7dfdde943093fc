/*
 * Gson deserializer that chooses the content item class from the "type" field. The value "date" is
 * parsed as DateItem and "subproduct" as SubProductItem, both through the context.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.content.ContentItem;
import de.rendavia.mticket.model.content.DateItem;
import de.rendavia.mticket.model.content.SubProductItem;

import java.lang.reflect.Type;

public final class ContentItemDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize( JsonElement element, Type type, JsonDeserializationContext context ) {

        ContentItem contentItem = null;

        if( element.isJsonObject() ) {
            JsonObject contentItemJson = element.getAsJsonObject();
            if( contentItemJson.has( "type" ) && contentItemJson.get( "type" )
                    .isJsonPrimitive() ) {
                String contentItemType = contentItemJson.get( "type" ).getAsString();
                if( "date".equals( contentItemType ) ) {
                    contentItem = context.deserialize( element, DateItem.class );
                } else if( "subproduct".equals( contentItemType ) ) {
                    contentItem = context.deserialize( element, SubProductItem.class );
                }

            }
        }
        // Null is returned for anything else: a non-object element, a missing or non-primitive
        // type, or an unlisted type string such as "event".
        return contentItem;
    }
}
