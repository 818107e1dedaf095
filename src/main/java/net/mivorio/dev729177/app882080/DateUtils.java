/*
 * Formats and parses timestamps in one fixed pattern with the US locale and the default time zone,
 * and renders the gap between two dates as relative text.
 */
package net.mivorio.dev729177.app882080;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the RSS provider stores them: "yyyy-MM-dd HH:mm:ss" in local time, which sorts as text.
 */
public final class DateUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    public static String getCurrentDate() {
        // Each call makes a new SimpleDateFormat because instances are not thread-safe.
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    public static Date parseDate(String date) {
        if (date == null) return null;
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            // Unparseable text yields null, the same as null input, so callers must check for it.
            return null;
        }
    }

    public static String getRelativeDate(Date then, Date now) {
        // MINUTE_IN_MILLIS sets the smallest unit, so seconds are never shown; both dates must be
        // non-null.
        return android.text.format.DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
