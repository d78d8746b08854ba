package fm;

/**
 * Decimal text of a byte, read unsigned (0 to 255) as a C# byte is.
 */
public class ByteExtensions
{
    public static String toString(byte value)
    {
        return Integer.toString(value & 0xFF);
    }
}
