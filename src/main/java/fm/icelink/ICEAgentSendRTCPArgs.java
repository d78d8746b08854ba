package fm.icelink;

/**
 * Arguments for RTCP packets an ICE agent is about to send.
 */
class ICEAgentSendRTCPArgs extends ICEAgentStreamArgs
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
