/*
 * Buffers one peer RTP packet with what is needed to process it later: its media format, the local
 * candidate it came in on, the sender's address and its media stream. It matches the RTCP holder
 * field for field, plus the media format.
 */
package fm.icelink;

/**
 * An RTP packet from the peer held back until the agent is up.
 */
class ICEPeerRTPPacketArgs
{
    private RTPPacket _packet;
    /**
     * Supplies the payload type, encoding and clock rate that go with this packet.
     */
    private ICEMediaFormat _mediaFormat;
    private ICECandidate _localCandidate;
    private TransportAddress _remoteAddress;
    private ICEMediaStream _mediaStream;

    public RTPPacket getPacket()
    {
        return _packet;
    }

    public void setPacket(RTPPacket value)
    {
        _packet = value;
    }

    public ICEMediaFormat getMediaFormat()
    {
        return _mediaFormat;
    }

    public void setMediaFormat(ICEMediaFormat value)
    {
        _mediaFormat = value;
    }

    public ICECandidate getLocalCandidate()
    {
        return _localCandidate;
    }

    public void setLocalCandidate(ICECandidate value)
    {
        _localCandidate = value;
    }

    public TransportAddress getRemoteAddress()
    {
        return _remoteAddress;
    }

    public void setRemoteAddress(TransportAddress value)
    {
        _remoteAddress = value;
    }

    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }

    public void setMediaStream(ICEMediaStream value)
    {
        _mediaStream = value;
    }
}
