/*
 * Int and long minimum and maximum delegate to Math, and pow computes an integer power by repeated
 * multiplication.
 */
package fm;

/**
 * Minimum, maximum and integer power.
 */
public class MathAssistant
{
    public static int min(int a, int b)
    {
        return Math.min(a, b);
    }

    public static long min(long a, long b)
    {
        return Math.min(a, b);
    }

    public static int max(int a, int b)
    {
        return Math.max(a, b);
    }

    public static long max(long a, long b)
    {
        return Math.max(a, b);
    }

    /**
     * Multiplies y times, so pow(2, 3) is 8. A y of 0 or less gives 1, and products beyond int
     * range wrap.
     */
    public static int pow(int x, int y)
    {
        int result = 1;
        for (int i = 0; i < y; i++)
        {
            result *= x;
        }
        return result;
    }
}
