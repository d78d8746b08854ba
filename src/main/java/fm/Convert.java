/*
 * Encodes bytes as standard Base64 with + and / and = padding. It takes three bytes at a time into
 * a 24-bit number and emits four 6-bit digits.
 */
package fm;

/**
 * Base64 text (C# Convert.ToBase64String).
 */
public class Convert
{
    private static final char[] _alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String toBase64String(byte[] bytes)
    {
        // The capacity is the exact output length: 4 characters for each started group of 3 bytes.
        StringBuilder sb = new StringBuilder((bytes.length + 2) / 3 * 4);
        for (int i = 0; i < bytes.length; i += 3)
        {
            int n = (bytes[i] & 0xFF) << 16;
            if (i + 1 < bytes.length)
            {
                n |= (bytes[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < bytes.length)
            {
                n |= bytes[i + 2] & 0xFF;
            }
            sb.append(_alphabet[(n >> 18) & 63]);
            sb.append(_alphabet[(n >> 12) & 63]);
            // A last group of one byte gets two '=' and a last group of two bytes gets one.
            // Example: bytes 4D 61 give "TWE=".
            sb.append(i + 1 < bytes.length ? _alphabet[(n >> 6) & 63] : '=');
            sb.append(i + 2 < bytes.length ? _alphabet[n & 63] : '=');
        }
        return sb.toString();
    }
}
