package fm.icelink;

/**
 * Content types of DTLS records (the first byte of each record header).
 */
public class DTLSContentType
{
    public static int getChangeCipherSpec()
    {
        return 20;
    }

    public static int getHandshake()
    {
        return 22;
    }
}
