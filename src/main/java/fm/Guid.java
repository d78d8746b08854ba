/*
 * Wraps a random java.util.UUID. toByteArray writes its two 64-bit halves most significant byte
 * first, so the bytes follow the order of the hex digits in toString.
 */
package fm;

import java.util.UUID;

/**
 * A random 128-bit identifier (C# Guid.NewGuid). toString() is the 36-character form with
 * dashes.
 */
public class Guid
{
    private final UUID _uuid;

    private Guid(UUID uuid)
    {
        _uuid = uuid;
    }

    public static Guid newGuid()
    {
        return new Guid(UUID.randomUUID());
    }

    public byte[] toByteArray()
    {
        byte[] bytes = new byte[16];
        long msb = _uuid.getMostSignificantBits();
        long lsb = _uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++)
        {
            // Byte i takes bits 63-8i down to 56-8i of each half: byte 0 is the top byte of msb
            // and byte 8 the top byte of lsb.
            bytes[i] = (byte)(msb >> (56 - 8 * i));
            bytes[8 + i] = (byte)(lsb >> (56 - 8 * i));
        }
        return bytes;
    }

    @Override
    public String toString()
    {
        return _uuid.toString();
    }
}
