package fm.icelink;

/**
 * The X.509 view of a Certificate: its DER bytes and the SHA-256 fingerprint that the SDP
 * fingerprint attribute carries.
 */
public class X509Certificate
{
    private byte[] _bytes;

    X509Certificate()
    {
    }

    X509Certificate(byte[] bytes)
    {
        _bytes = bytes;
    }

    /**
     * Uppercase hex pairs joined by colons, as RFC 4572 writes fingerprints.
     */
    public String getSha256FingerprintString() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : Crypto.getSha256Hash(_bytes))
        {
            if (sb.length() > 0)
            {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
