/*
 * Gson deserializer that builds a ContentDetail from a JSON object. It hands the object to
 * JsonObjectMapper, which copies each member onto the field of the same name through the app Gson,
 * so any further field added to ContentDetail is filled with no change here.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.ContentDetail;

import java.lang.reflect.Type;

/**
 * Maps a JSON object field by field onto a new ContentDetail.
 */
public final class ContentDetailDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize( JsonElement element, Type type,
                                     JsonDeserializationContext context ) {

        ContentDetail model = null;

        // JSON null gives null. A primitive or array throws JsonParseException and aborts the
        // whole parse, where the other deserializers here return null.
        if( element.isJsonNull() ) {
            model = null;
        } else if( element.isJsonObject() ) {
            // Members that match no field are skipped, so {"foo": 1} yields a ContentDetail whose
            // title and text are both null rather than an error.
            model = JsonObjectMapper.map( element.getAsJsonObject(), new ContentDetail() );
        } else {
            throw new JsonParseException( "Expected object, found " + element );
        }

        return model;

    }

}
