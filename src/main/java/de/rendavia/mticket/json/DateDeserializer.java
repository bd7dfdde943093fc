/*
 * Gson deserializer that turns a JSON primitive into a Date. Strings are parsed with the pattern
 * yyyy-MM-dd HH:mm:ss in the English locale and in the backend's time zone, and numbers are taken
 * as epoch milliseconds. The pattern and the time zone are fixed when the instance is built, so a
 * later change of the backend time zone does not reach an existing instance.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.Logger;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer {

    private DateFormat dateFormat;

    public DateDeserializer() {
        this( "yyyy-MM-dd HH:mm:ss" );
    }

    private DateDeserializer( String dateFormat ) {
        this.dateFormat = new SimpleDateFormat( dateFormat, Locale.ENGLISH );
        // The returned backend is discarded, and the zone comes from the static
        // Backend.getBackendTimeZone call below.
        BackendManager.getActiveBackend();
        TimeZone timeZone = Backend.getBackendTimeZone();
        this.dateFormat.setTimeZone( timeZone );
    }

    @Override
    public Object deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context ) {
        return parseDate( json );
    }

    private Date parseDate( JsonElement json ) {
        Date date = null;

        try {
            if( json.isJsonPrimitive() ) {
                JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
                if( jsonPrimitive.isString() ) {
                    // DateFormat.parse reads from the start of the string and can stop before its
                    // end, so trailing text after a matching prefix does not cause an error.
                    date = dateFormat.parse( jsonPrimitive.getAsString() );
                } else if( jsonPrimitive.isNumber() ) {
                    // A number is taken as milliseconds since the epoch, so 0 gives the epoch
                    // instant itself.
                    date = new Date( jsonPrimitive.getAsLong() );
                }
            }
        } catch( ParseException e ) {
            // A string that does not fit the pattern is logged and yields null. Booleans, arrays
            // and objects also yield null, but without a log entry.
            Logger.log( TAG,
                        "deserialize " + e.getClass().getSimpleName() + ": " + e.getMessage() );
        }

        return date;
    }

    private static final String TAG = DateDeserializer.class.getSimpleName();
}
