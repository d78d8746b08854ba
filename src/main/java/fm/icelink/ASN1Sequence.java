package fm.icelink;

/**
 * An ASN.1 SEQUENCE in its DER encoding (BouncyCastle's ASN.1 classes write and read it).
 */
public class ASN1Sequence
{
    private byte[] _bytes;

    ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence sequence) throws Exception
    {
        _bytes = sequence.getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER);
    }

    public byte[] getBytes()
    {
        return _bytes;
    }
}
