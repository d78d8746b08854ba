package fm.icelink;

/**
 * DTLS cipher suites a conference may offer. Each carries its IANA TLS cipher suite number.
 */
public enum CipherSuite
{
    Aes128Sha(0x002F),
    DhRsaAes128Sha(0x0031),
    EcdhRsaAes128Sha(0xC00E),
    DheRsaAes128Sha(0x0033),
    EcdheRsaAes128Sha(0xC013),
    EcdheEcdsaAes128Sha(0xC009),
    Aes128GcmSha256(0x009C),
    DhRsaAes128GcmSha256(0x00A0),
    EcdhRsaAes128GcmSha256(0xC031),
    DheRsaAes128GcmSha256(0x009E),
    EcdheRsaAes128GcmSha256(0xC02F),
    EcdheEcdsaAes128GcmSha256(0xC02B);

    private final int value;

    CipherSuite(int value)
    {
        this.value = value;
    }

    /**
     * The suite's number on the wire, as in a ClientHello.
     */
    public int getAssignedValue()
    {
        return value;
    }
}
