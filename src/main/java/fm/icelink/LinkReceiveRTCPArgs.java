package fm.icelink;

/**
 * Arguments for RTCP packets received on a link. The stream index counts streams of the same
 * type; the media index counts all streams.
 */
public class LinkReceiveRTCPArgs extends LinkStreamArgs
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
