/*
 * Wraps a Charset to turn strings into bytes and back; the constructor is private, so the shared
 * UTF-8 instance is the only one callers can get.
 */
package fm;

import java.nio.charset.Charset;

/**
 * A text encoding (C# System.Text.Encoding).
 */
public class Encoding
{
    private static final Encoding _utf8 = new Encoding(Charset.forName("UTF-8"));

    private final Charset _charset;

    private Encoding(Charset charset)
    {
        _charset = charset;
    }

    public static Encoding getUTF8()
    {
        return _utf8;
    }

    public byte[] getBytes(String s)
    {
        return s.getBytes(_charset);
    }

    public String getString(byte[] bytes)
    {
        // Malformed bytes are replaced with a substitute character instead of throwing, as the
        // String constructor does.
        return new String(bytes, _charset);
    }

    public String getString(byte[] bytes, int offset, int length)
    {
        return new String(bytes, offset, length, _charset);
    }
}
