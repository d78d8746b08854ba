package fm;

import java.util.Random;

/**
 * Pseudo-random numbers (C# System.Random).
 */
public class Randomizer
{
    private final Random _random = new Random();

    /**
     * A value from minValue (included) to maxValue (excluded).
     */
    public int next(int minValue, int maxValue)
    {
        long range = (long) maxValue - minValue;
        if (range <= Integer.MAX_VALUE)
        {
            return minValue == maxValue ? minValue : minValue + _random.nextInt((int) range);
        }
        return (int) (minValue + Math.floorMod(_random.nextLong(), range));
    }
}
