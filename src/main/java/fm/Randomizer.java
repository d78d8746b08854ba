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
        return minValue + _random.nextInt(maxValue - minValue);
    }
}
