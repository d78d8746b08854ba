package fm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates in UTC. Ticks are C# ticks: 100-nanosecond units since 0001-01-01 00:00 UTC.
 */
public class DateExtensions
{
    private static final long _ticksAtEpoch = 621355968000000000L;

    public static Date getUtcNow()
    {
        return new Date();
    }

    public static long getTicks(Date date)
    {
        return _ticksAtEpoch + date.getTime() * 10000L;
    }

    /**
     * The UTC date; month is 1 to 12.
     */
    public static Date createDate(int year, int month, int day, int hour, int minute, int second)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTime();
    }
}
