package fm.icelink;

/**
 * The algorithm identifier of an X.509 certificate's signature, kept as its object identifier
 * (1.2.840.113549.1.1.11 for sha256WithRSAEncryption).
 */
public class X509AlgorithmIdentifier
{
    private String _oid;

    X509AlgorithmIdentifier(String oid)
    {
        _oid = oid;
    }

    public String getOid()
    {
        return _oid;
    }
}
