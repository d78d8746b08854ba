package fm.icelink;

/**
 * Arguments for RTCP packets a link is about to send.
 */
public class LinkSendRTCPArgs extends LinkStreamArgs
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
