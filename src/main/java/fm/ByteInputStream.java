package fm;

import java.io.ByteArrayInputStream;

/**
 * A stream over a byte array.
 */
public class ByteInputStream extends ByteArrayInputStream
{
    public ByteInputStream(byte[] buffer)
    {
        super(buffer);
    }
}
