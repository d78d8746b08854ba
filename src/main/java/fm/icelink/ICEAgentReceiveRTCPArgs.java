package fm.icelink;

/**
 * Arguments for RTCP packets received by an ICE agent. The stream index counts streams of the
 * same media type; the media index counts all streams.
 */
class ICEAgentReceiveRTCPArgs extends fm.Dynamic
{
    private RTCPPacket[] _packets;
    private ICEMediaStream _mediaStream;
    private int _streamIndex;
    private int _mediaIndex;

    public RTCPPacket[] getPackets()
    {
        return _packets;
    }

    public void setPackets(RTCPPacket[] value)
    {
        _packets = value;
    }

    public ICEMediaStream getMediaStream()
    {
        return _mediaStream;
    }

    public void setMediaStream(ICEMediaStream value)
    {
        _mediaStream = value;
    }

    public int getStreamIndex()
    {
        return _streamIndex;
    }

    public void setStreamIndex(int value)
    {
        _streamIndex = value;
    }

    public int getMediaIndex()
    {
        return _mediaIndex;
    }

    public void setMediaIndex(int value)
    {
        _mediaIndex = value;
    }
}
