package com.selsalor.galterel.control.data.helper;

import android.util.Log;

import com.selsalor.galterel.control.TZ;
import com.selsalor.galterel.control.data.connection.Connection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers for encoding and unescaping strings and for formatting and parsing dates.
 */
public class EncodingHelper {
    /**
     * Holds both encoding and date helpers; the date formatters are shared static state.
     */
    private static final String TAG = EncodingHelper.class.getSimpleName();

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String TIME_PATTERN = "HH:mm";

    /**
     * SimpleDateFormat is not thread-safe, which is why every method using these two instances is
     * synchronized. The date-time format is read and written on the wire, so it uses Locale.US;
     * the time format uses the default locale.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());

    /**
     * Replacement runs in this order. Because "&amp;" is handled last, an input like "&amp;lt;"
     * ends up as "&lt;".
     */
    public static String unescape(String s) {
        return s.replaceAll("&quot;","\"").replaceAll("&#039;", "'").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;","&");
    }

    /**
     * Throws if the current connection user is null, since URLEncoder.encode does not accept null.
     */
    public static String getEncodedUser() {
        return getEncodedString(Connection.getCurrentConnectionUser());
    }
    
    /**
     * Form-encodes a string as UTF-8, so a space becomes "+" and "@" becomes "%40". If UTF-8 is
     * missing, the result is an empty string rather than an exception.
     */
    public static String getEncodedString(String s) {
        String encoded;
        try {
            encoded = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unknown encoding UTF-8. This means trouble!");
            encoded = "";
        }
        return encoded;
    }

    static {
        // Only the date-time format is set to UTC; timeFormat keeps the device's default time
        // zone.
        dateTimeFormat.setTimeZone(TZ.UTC);
    }

    /**
     * The pattern has no zone field, so a literal "Z" is appended to mark the UTC output, giving
     * "yyyy-MM-ddTHH:mm:ssZ".
     */
    public synchronized static String formatDateTimeString(Date date) {
        return dateTimeFormat.format(date) + "Z";
    }

    /**
     * Parsing with a ParsePosition returns null on failure instead of throwing. Parsing stops
     * after the seconds, so a trailing "Z" is ignored and the text is read as UTC.
     */
    public synchronized static Date parseDateTimeString(String dateTimeStr) {
        return dateTimeFormat.parse(dateTimeStr, new ParsePosition(0));
    }

    public synchronized static String formatTimeString(Date time) {
        return timeFormat.format(time);
    }

    /**
     * Returns null for text that is not "HH:mm". It is read in the default time zone, matching
     * formatTimeString.
     */
    public synchronized static Date parseTimeString(String timeStr) {
        return timeFormat.parse(timeStr, new ParsePosition(0));
    }
}
