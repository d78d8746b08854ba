package fm;

/**
 * Null-safe helpers used across the library.
 */
public class Global
{
    /**
     * True when both are null or a.equals(b); enum constants, boxed numbers and strings compare
     * by value.
     */
    public static boolean equals(Object a, Object b)
    {
        if (a == b)
        {
            return true;
        }
        if (a == null || b == null)
        {
            return false;
        }
        return a.equals(b);
    }

    /**
     * The object as T when it is one (C# "as"), else null.
     */
    public static <T> T tryCast(Object obj, Class<T> type)
    {
        return type.isInstance(obj) ? type.cast(obj) : null;
    }
}
