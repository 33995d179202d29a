/*
 * Wraps an epoch-millisecond instant and formats it as UTC text, or as text in the default time
 * zone with its offset, which parseTZ reads back. Both formatters are shared statics, and
 * SimpleDateFormat is not thread-safe, so every use locks on the formatter.
 */
package elvotia.com.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UTCDate {
    private static final SimpleDateFormat utcFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private static final SimpleDateFormat utcOffsetFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z");
    static {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final long timeInMillis;

    public UTCDate(long utcTimeInMillis) {
        this.timeInMillis = utcTimeInMillis;
    }

    public long getUTCTimeInMillis() {
        return timeInMillis;
    }
    public Date getUTCDate() {
        return new Date( getUTCTimeInMillis() );
    }

    private String format(SimpleDateFormat f) {
        synchronized (f) {
            return f.format( getUTCDate() );
        }
    }
    public String toString() {
        return format(utcFormat);
    }
    public String toStringTZ() {
        return format(utcOffsetFormat);
    }

    public static UTCDate parseTZ(String d) throws ParseException {
        synchronized (utcOffsetFormat) {
            return new UTCDate( utcOffsetFormat.parse(d).getTime() );
        }
    }

    /**
     * Equal instants also count as before, since the test is <=.
     */
    public boolean isBefore(UTCDate o) {
        return getUTCTimeInMillis() <= o.getUTCTimeInMillis();
    }
}
