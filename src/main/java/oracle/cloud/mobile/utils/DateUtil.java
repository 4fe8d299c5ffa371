/*
 * Parses service timestamps into a Date, using a fresh UTC formatter for each call.
 */
package oracle.cloud.mobile.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the service's dates: ISO-8601 in UTC with milliseconds, such as 2026-12-16T04:39:13.123Z.
 */
public class DateUtil {
    /**
     * @return the date, or null for null or for text that is not such a date.
     */
    public static Date parseToDate(String date) {
        if (date == null) {
            return null;
        }
        // A new formatter per call because SimpleDateFormat isn't thread-safe. Locale.US fixes the
        // digits, and the quoted Z is a literal, so UTC comes from setTimeZone and not from the
        // text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
