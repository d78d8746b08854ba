/*
 * Copies, compares, slices and converts byte arrays. The network-order readers and writers put the
 * most significant byte first, and each read masks bytes with 0xFF so the sign of Java's signed
 * bytes does not spread into the result.
 */
package fm;

/**
 * Byte-array helpers. The *Network methods read and write big-endian (network order) values;
 * the unsigned ones widen: a 16-bit value to int, a 32-bit value to long.
 */
public class BitAssistant
{
    public static byte castByte(int value)
    {
        return (byte)value;
    }

    public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length)
    {
        System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
    }

    /**
     * Takes every byte from offset to the end of the array.
     */
    public static byte[] subArray(byte[] array, int offset)
    {
        return subArray(array, offset, array.length - offset);
    }

    public static byte[] subArray(byte[] array, int offset, int count)
    {
        // A count that runs past the array makes System.arraycopy throw IndexOutOfBoundsException,
        // and a negative count fails when the array is allocated.
        byte[] result = new byte[count];
        System.arraycopy(array, offset, result, 0, count);
        return result;
    }

    /**
     * True when both are null or hold the same bytes.
     */
    public static boolean sequencesAreEqual(byte[] a, byte[] b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        return a.length == b.length && sequencesAreEqual(a, 0, b, 0, a.length);
    }

    public static boolean sequencesAreEqual(byte[] a, int offsetA, byte[] b, int offsetB, int length)
    {
        // A window that runs past either array gives false rather than an exception.
        if (a == null || b == null || offsetA + length > a.length || offsetB + length > b.length)
        {
            return false;
        }
        for (int i = 0; i < length; i++)
        {
            if (a[offsetA + i] != b[offsetB + i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The bytes of a hexadecimal text, two digits a byte.
     */
    public static byte[] getHexBytes(String hex)
    {
        // An odd-length text drops its last digit because length / 2 rounds down, and a pair that
        // is not hexadecimal makes Integer.parseInt throw NumberFormatException. Example: "0aFF"
        // gives bytes 0x0A and 0xFF.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static byte[] getShortBytesFromIntegerNetwork(int value)
    {
        // Keeps only the low 16 bits: 0x12345 gives bytes 0x23, 0x45.
        return new byte[] { (byte)(value >> 8), (byte)value };
    }

    public static byte[] getIntegerBytesFromLongNetwork(long value)
    {
        return new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
    }

    public static short toShortNetwork(byte[] bytes, int offset)
    {
        // The cast to short makes values of 0x8000 and above negative; toIntegerFromShortNetwork
        // returns the same bits as a value from 0 to 65535.
        return (short)(((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
    }

    public static int toIntegerFromShortNetwork(byte[] bytes, int offset)
    {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    public static long toLongFromIntegerNetwork(byte[] bytes, int offset)
    {
        // Only the top byte needs the long cast. The other shifted terms stay below bit 31, so
        // they remain non-negative ints and widen without sign extension. Example: FF 00 00 01
        // gives 4278190081.
        return ((long)(bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    public static long toLongNetwork(byte[] bytes, int offset)
    {
        // Joins two unsigned 32-bit halves, the first shifted into the high word; bytes offset to
        // offset+7 must exist.
        return (toLongFromIntegerNetwork(bytes, offset) << 32) | toLongFromIntegerNetwork(bytes, offset + 4);
    }
}
