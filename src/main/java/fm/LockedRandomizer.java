package fm;

import java.util.Random;

/**
 * One shared random source, safe to use from any thread.
 */
public class LockedRandomizer
{
    private static final Random _random = new Random();
    private static final Randomizer _randomizer = new Randomizer();

    /**
     * A value from 0 (included) to maxValue (excluded).
     */
    public static synchronized int next(int maxValue)
    {
        return _random.nextInt(maxValue);
    }

    /**
     * A value from minValue (included) to maxValue (excluded).
     */
    public static synchronized int next(int minValue, int maxValue)
    {
        return _randomizer.next(minValue, maxValue);
    }

    public static synchronized void nextBytes(byte[] buffer)
    {
        _random.nextBytes(buffer);
    }

    public static synchronized double nextDouble()
    {
        return _random.nextDouble();
    }
}
