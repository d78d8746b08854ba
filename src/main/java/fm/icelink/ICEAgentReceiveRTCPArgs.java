package fm.icelink;

/**
 * Arguments for RTCP packets received by an ICE agent. The stream index counts streams of the
 * same media type; the media index counts all streams.
 */
class ICEAgentReceiveRTCPArgs extends ICEAgentStreamArgs
{
    private RTCPPacket[] _packets;

    public RTCPPacket[] getPackets()
    {
        return _packets;
    }

    public void setPackets(RTCPPacket[] value)
    {
        _packets = value;
    }
}
