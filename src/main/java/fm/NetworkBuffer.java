package fm;

/**
 * Unsigned network-order reads and writes on a buffer, and fixed-length reads from a stream.
 */
public class NetworkBuffer
{
    public static int readData8(byte[] buffer, int offset)
    {
        return buffer[offset] & 0xFF;
    }

    public static void writeData8(int value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte)value;
    }

    public static int fromData16(byte[] buffer, int offset)
    {
        return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
    }

    /**
     * The next count bytes of the stream; an error when fewer are left.
     */
    public static byte[] readStream(int count, ByteInputStream stream) throws Exception
    {
        byte[] result = new byte[count];
        int read = 0;
        while (read < count)
        {
            int n = stream.read(result, read, count - read);
            if (n <= 0)
            {
                throw new Exception("Unexpected end of stream.");
            }
            read += n;
        }
        return result;
    }
}
