package fm;

/**
 * Decimal text of an int.
 */
public class IntegerExtensions
{
    public static String toString(int value)
    {
        return Integer.toString(value);
    }

    public static String toString(Integer value)
    {
        return value.toString();
    }
}
