/*
 * Reads and writes fixed-width unsigned integers in either byte order. The public methods fix the
 * width and hand off to the two private loops, which use the same mapping from byte position to
 * array index.
 */
package fm;

/**
 * Unsigned 16/32/64-bit values to and from bytes, in the byte order the flag gives (false:
 * big-endian, network order; true: little-endian).
 */
public class Binary
{
    public static int fromBytes16(byte[] buffer, int offset, boolean littleEndian)
    {
        // The cast to int is exact because two bytes hold at most 65535.
        return (int)fromBytes(buffer, offset, 2, littleEndian);
    }

    public static long fromBytes32(byte[] buffer, int offset, boolean littleEndian)
    {
        return fromBytes(buffer, offset, 4, littleEndian);
    }

    public static void toBytes16(int value, boolean littleEndian, byte[] buffer, int offset)
    {
        toBytes(value, 2, littleEndian, buffer, offset);
    }

    public static byte[] toBytes64(long value, boolean littleEndian)
    {
        byte[] buffer = new byte[8];
        toBytes(value, 8, littleEndian, buffer, 0);
        return buffer;
    }

    /**
     * Builds the value most significant byte first: big-endian reads offset to offset+count-1 in
     * order, little-endian reads them in reverse. Example: bytes 01 02 give 0x0102 = 258
     * big-endian and 0x0201 = 513 little-endian.
     */
    private static long fromBytes(byte[] buffer, int offset, int count, boolean littleEndian)
    {
        long value = 0;
        for (int i = 0; i < count; i++)
        {
            value = (value << 8) | (buffer[offset + (littleEndian ? count - 1 - i : i)] & 0xFF);
        }
        return value;
    }

    private static void toBytes(long value, int count, boolean littleEndian, byte[] buffer, int offset)
    {
        for (int i = 0; i < count; i++)
        {
            // Byte i holds bits 8i to 8i+7 of the value and goes at the end for big-endian or at
            // the start for little-endian; bits above count bytes are dropped.
            buffer[offset + (littleEndian ? i : count - 1 - i)] = (byte)(value >> (8 * i));
        }
    }
}
