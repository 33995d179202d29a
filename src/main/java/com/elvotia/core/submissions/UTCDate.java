/*
 * Wraps a millisecond instant and formats or parses it as day.month.year time text. Two shared
 * SimpleDateFormat instances do the conversion, and since SimpleDateFormat is not thread-safe,
 * each use locks the formatter it touches.
 */
package com.elvotia.core.submissions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UTCDate
{
    private static final SimpleDateFormat dateTimeFormat     = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private static final SimpleDateFormat dateTimeFormatTZ   = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z");

    /**
     * Only the plain format is set to UTC. The TZ format keeps the JVM default zone and writes
     * that zone's offset.
     */
    static
    {
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final long                    millis;

    public UTCDate(final long millis)
    {
        this.millis = millis;
    }

    /**
     * The offset in the text decides the instant, so the same wall time with different offsets
     * parses to different millis.
     */
    public static UTCDate parseTZ(final String dateTZString) throws ParseException
    {
        synchronized (dateTimeFormatTZ)
        {
            final Date date = dateTimeFormatTZ.parse(dateTZString);
            return new UTCDate(date.getTime());
        }
    }

    public Date getUTCDate()
    {
        // Returns a new Date each call, so changing it does not affect the stored millis.
        return new Date(getUTCTimeInMillis());
    }

    public long getUTCTimeInMillis()
    {
        return millis;
    }

    @Override
    public String toString()
    {
        synchronized (dateTimeFormat)
        {
            return dateTimeFormat.format(getUTCDate());
        }
    }

    public String toStringTZ()
    {
        synchronized (dateTimeFormatTZ)
        {
            return dateTimeFormatTZ.format(getUTCDate());
        }
    }

}
