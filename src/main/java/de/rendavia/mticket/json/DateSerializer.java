/*
 * Gson serializer that writes a Date as its epoch millisecond count in a JSON number, the numeric
 * form that DateDeserializer also accepts.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize( Object src, Type typeOfSrc,
                                  JsonSerializationContext context ) {

        Date date = ( Date )src;
        // A null date is written as -1 rather than as JSON null.
        long timestamp = ( date != null ) ? date.getTime() : -1;
        return new JsonPrimitive( timestamp );
    }

    private static final String tag = DateSerializer.class.getSimpleName();
}
