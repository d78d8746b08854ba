package fm.icelink;

/**
 * Transport protocol of a stream: RTP media (protected by SRTP or sent plain), or SCTP data
 * carried inside DTLS.
 */
public enum StreamProtocol
{
    Rtp,
    Sctp
}
