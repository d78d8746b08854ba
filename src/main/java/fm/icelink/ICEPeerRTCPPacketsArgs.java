/*
 * Buffers a batch of peer RTCP packets with what is needed to handle them later: the local
 * candidate they arrived on, the sender's transport address and their media stream. All four
 * fields start null and are filled only through setters.
 */
package fm.icelink;

/**
 * RTCP packets from the peer held back until the agent is up.
 */
class ICEPeerRTCPPacketsArgs
{
    /**
     * An array, because one compound RTCP datagram can carry several packets.
     */
    private RTCPPacket[] _packets;
    private ICECandidate _localCandidate;
    private TransportAddress _remoteAddress;
    private ICEMediaStream _mediaStream;

    public RTCPPacket[] getPackets()
    {
        return _packets;
    }

    public void setPackets(RTCPPacket[] value)
    {
        _packets = value;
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
