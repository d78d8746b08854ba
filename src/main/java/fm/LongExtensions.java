package fm;

/**
 * Decimal text of a long.
 */
public class LongExtensions
{
    public static String toString(long value)
    {
        return Long.toString(value);
    }

    public static String toString(Long value)
    {
        return value.toString();
    }
}
