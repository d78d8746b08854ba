/*
 * Gives each Java array type the C# Length property as a static getLength call: a generic overload
 * for object arrays and one per primitive element type, each returning the array's length field.
 */
package fm;

/**
 * Array lengths (C# Array.Length).
 */
public class ArrayExtensions
{
    /**
     * A null array throws NullPointerException; no overload checks for null.
     */
    public static <T> int getLength(T[] array)
    {
        return array.length;
    }

    public static int getLength(byte[] array)
    {
        return array.length;
    }

    public static int getLength(boolean[] array)
    {
        return array.length;
    }

    public static int getLength(short[] array)
    {
        return array.length;
    }

    public static int getLength(int[] array)
    {
        return array.length;
    }

    public static int getLength(long[] array)
    {
        return array.length;
    }

    public static int getLength(char[] array)
    {
        return array.length;
    }

    public static int getLength(double[] array)
    {
        return array.length;
    }
}
