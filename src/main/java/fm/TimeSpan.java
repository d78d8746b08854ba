package fm;

/**
 * A length of time in C# ticks (100 ns).
 */
public class TimeSpan
{
    private final long _ticks;

    public TimeSpan(long ticks)
    {
        _ticks = ticks;
    }

    public long getTotalMilliseconds()
    {
        return _ticks / 10000L;
    }
}
