/*
 * Parses and serializes a 6-byte header made of two code bytes and a 32-bit big-endian value.
 * toBytes returns the first six bytes that parse read.
 */
package app.activation;

public final class PacketHeader
{
  /**
   * The 0x30 defaults are always overwritten, since parse is the only way to create an instance.
   */
  private byte majorCode = 0x30;
  private byte minorCode = 0x30;
  private int value = 0;

  private PacketHeader()
  {
  }

  public static PacketHeader parse(final byte[] header)
  {
    // Shorter input yields null rather than an exception, and bytes after the sixth are ignored.
    if (header.length < 6)
    {
      return null;
    }

    PacketHeader ph = new PacketHeader();
    ph.majorCode = header[0];
    ph.minorCode = header[1];
    // big endian conversion
    // @formatter:off
    ph.value = 0
        + ( (header[2] & 0xFF) << 24 )
        + ( (header[3] & 0xFF) << 16 )
        + ( (header[4] & 0xFF) << 8 )
        + ( (header[5] & 0xFF) );
    // @formatter:on
    return ph;
  }

  /**
   * Can be negative: a first value byte of 0x80 or more sets the sign bit after the shift by 24.
   */
  public final int getValue()
  {
    return value;
  }

  /**
   * Returns the signed byte widened to int, so a code byte 0xFF comes back as -1.
   */
  public final int getMajorCode()
  {
    return majorCode;
  }

  public final int getMinorCode()
  {
    return minorCode;
  }

  public final byte[] toBytes()
  {
    byte[] result = new byte[6];
    result[0] = (byte) majorCode;
    result[1] = (byte) minorCode;
    // Example: value 258 (0x00000102) gives bytes 00 00 01 02. Each cast keeps only the low 8 bits
    // of its shift.
    result[2] = (byte) (value >> 24);
    result[3] = (byte) (value >> 16);
    result[4] = (byte) (value >> 8);
    result[5] = (byte) (value);
    return result;
  }

  @Override
  public final String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(majorCode);
    sb.append(".");
    sb.append(minorCode);
    sb.append(".");
    sb.append(value);
    return sb.toString();
  }
}
