package elvotia.com.core.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Locale.US keeps day and month names in English. The static block below pins this format to
     * UTC.
     */
    public static final SimpleDateFormat DEFAULT_DATE_FORMAT_UTC = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * These two use the device's default locale and time zone.
     */
    public static final SimpleDateFormat TASK_LIST_TASK_DATE_FORMAT_LOCAL_TZ = new SimpleDateFormat("dd MMM yyyy HH:mm");
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_LOCAL_TZ = new SimpleDateFormat("dd MMM yyyy");

    static {
        DEFAULT_DATE_FORMAT_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns the given timestamp unchanged; no time zone conversion is applied.
     *
     * @param localTimeInMillis
     *
     * @return the same timestamp
     */
    public static long localToSameUTC(long localTimeInMillis) {
        return localTimeInMillis;
    }
}
