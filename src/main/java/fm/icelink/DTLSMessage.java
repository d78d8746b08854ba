package fm.icelink;

import java.util.ArrayList;

/**
 * One DTLS record as it travels in a datagram: a 13-byte header (content type, version, epoch,
 * sequence number, length) and its fragment.
 */
public class DTLSMessage
{
    private int _contentType;
    private byte[] _raw;

    private DTLSMessage(int contentType, byte[] raw)
    {
        _contentType = contentType;
        _raw = raw;
    }

    /**
     * Splits a datagram into its records. A truncated record at the end is left out.
     */
    public static DTLSMessage[] parseMultiple(byte[] data)
    {
        ArrayList<DTLSMessage> messages = new ArrayList<DTLSMessage>();
        int offset = 0;
        while (offset + 13 <= data.length)
        {
            int length = ((data[offset + 11] & 0xff) << 8) | (data[offset + 12] & 0xff);
            if (offset + 13 + length > data.length)
            {
                break;
            }
            byte[] raw = new byte[13 + length];
            System.arraycopy(data, offset, raw, 0, raw.length);
            messages.add(new DTLSMessage(data[offset] & 0xff, raw));
            offset += raw.length;
        }
        return messages.toArray(new DTLSMessage[0]);
    }

    public int getContentType()
    {
        return _contentType;
    }

    /**
     * The whole record, header included.
     */
    public byte[] getRaw()
    {
        return _raw;
    }
}
