package se.cytatia.bim.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.cytatia.bim.constants.BimConstants;

/**
 * Formats times for the ticket screens and logs. "Unspecified time zone" times are millis that
 * already hold local wall-clock time, so they are formatted as UTC with no shift.
 */
public class DateTimeUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm";
    private static final String FULL_DATE_TIME = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String TIME = "HH:mm";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateTimeUtil() {
    }

    private static String format(String pattern, long millis, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(tz);
        return sdf.format(new Date(millis));
    }

    public static String getDateTimeInUtc(long utcMillis) {
        return format(DATE_TIME, utcMillis, UTC) + " UTC";
    }

    public static String getUnspecifiedTimeZoneDateTime(long millis) {
        return format(DATE_TIME, millis, UTC);
    }

    public static String getUnspecifiedTimeZoneFullDateTime(long millis) {
        return format(FULL_DATE_TIME, millis, UTC);
    }

    public static String getServerLocalDateTimeFromUtc(long utcMillis) {
        return format(DATE_TIME, utcMillis, BimConstants.getInstance().getServerTimeZone());
    }

    public static String getServerLocalTimeFromUtc(long utcMillis) {
        return format(TIME, utcMillis, BimConstants.getInstance().getServerTimeZone());
    }

    /** @return the second of the minute, 0-59 */
    public static int getSeconds(long millis) {
        Calendar c = Calendar.getInstance(UTC);
        c.setTimeInMillis(millis);
        return c.get(Calendar.SECOND);
    }

    /** @return the wall-clock time in the given zone, as millis of an unspecified time zone */
    public static long convertToTimeZoneMillis(long utcMillis, TimeZone tz) {
        return utcMillis + tz.getOffset(utcMillis);
    }
}
