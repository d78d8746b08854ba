package fm.icelink;

/**
 * How RTP and RTCP are protected: SRTP with AES-128 and an 80-bit (Default) or 32-bit
 * (Aes128Weak) authentication tag, SRTP without encryption but with an 80-bit (NullStrong) or
 * 32-bit (NullWeak) tag, or not at all (Null).
 */
public enum EncryptionMode
{
    Default,
    Aes128Weak,
    NullStrong,
    NullWeak,
    Null
}
