package de.rendavia.mticket.util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Translates java.util.Formatter "%t" conversions in a pattern into SimpleDateFormat letters.
 */
public class DateFormatConverter {

    private static final String tag = DateFormatConverter.class.getSimpleName();

    private static final Map< String, String > formatMap;

    static {
        Map< String, String > map = new HashMap<>();

        // Day
        map.put( "%tA", "EEEE" ); // Day name full day of week, e.g. Sunday
        map.put( "%ta", "EEE" ); // Day name abbreviated, e.g. Sat

        // Month
        map.put( "%tB", "MMMM" ); // Month name full, e.g. February
        map.put( "%tb", "MMM" ); // Month name short, e.g. Feb
        map.put( "%th", "MMM" ); // Month name short, e.g. Feb

        // Day of Month
        map.put( "%tC", "" ); // century - 2 digits, e.g. 20
        map.put( "%td", "dd" ); // day of month, 2 digits, e.g. 03
        map.put( "%te", "d" ); // day of month, without leading zeros, e.g. 3

        // Combined Date
        map.put( "%tD", "MM/dd/yy" ); // month/day/year, e.g. 07/14/12
        map.put( "%tF", "yyyy-MM-dd" ); // year-month-day, e.g. 1992-07-14

        // Day
        map.put( "%tj", "DDD" ); // day of year (001-366)
        map.put( "%tm", "MM" ); // month (01-12)
        map.put( "%tw", "ww" ); // Week in year
        map.put( "%tY", "yyyy" ); // year
        map.put( "%ty", "yy" ); // year without century

        // Hours
        map.put( "%tH", "HH" ); // Hour 24 hour clock, with leading zero
        map.put( "%tI", "hh" ); // Hour 12 hour clock, with leading zero
        map.put( "%tk", "H" ); // Hour 24 hour clock, without leading zero
        map.put( "%tl", "h" ); // Hour 12 hour clock, without leading zero

        // Minutes
        map.put( "%tM", "mm" ); // Minute, with leading zero
        map.put( "%tS", "ss" ); // Second, with leading zero
        map.put( "%tL", "SSS" ); // millisecond
        map.put( "%tN", "" ); // nanosecond

        // AM PM
        map.put( "%tp", "a" ); // lowercase am pm, e.g. am
        // %tp and %Tp both become "a", so the requested case is not kept.
        map.put( "%Tp", "a" ); // uppercase am pm, e.g. AM
        map.put( "%tz", "Z" ); // RFC822 numeric offset from UTC, e.g. -0800
        map.put( "%tZ", "z" ); // abbreviation from timezone, e.g. PDT

        // Combinations
        map.put( "%tR", "HH:mm" ); // Same as %tH:%tM
        map.put( "%tT", "HH:mm:ss" ); // Same as %tH:%tM:%tS
        map.put( "%tr", "hh:mm:ss a" ); // 12-hour time, also including AM/PM: same as %tI:%tM:%tS %Tp

        formatMap = Collections.unmodifiableMap( map );
    }

    /**
     * Example: "%td.%tm.%tY %tH:%tM" becomes "dd.MM.yyyy HH:mm". Text outside the tokens is passed
     * through as is, so SimpleDateFormat reads any letters there as pattern letters.
     */
    public static SimpleDateFormat toDateFormat( String dateFormat, Locale locale ) {
        String convertedFormat = dateFormat;

        for( Iterator<String> it = formatMap.keySet().iterator(); it.hasNext(); ) {
            String inputFormatPart = it.next();

            final String outputFormatPart;
            // Presence is checked on the input pattern. A token that is absent is "replaced" by
            // itself, which changes nothing.
            if( dateFormat.contains( inputFormatPart ) ) {
                outputFormatPart = formatMap.get( inputFormatPart );
            } else {
                outputFormatPart = inputFormatPart;
            }

            // Keys hold no regex metacharacters, so replaceAll acts as plain substitution. No
            // output contains '%', so a replacement is never rewritten by a later key.
            convertedFormat = convertedFormat.replaceAll( inputFormatPart, outputFormatPart );
        }

        return new SimpleDateFormat( convertedFormat, locale );
    }
}
