package fm.icelink;

/**
 * Arguments for an RTP packet received by an ICE agent, with its negotiated media format.
 */
class ICEAgentReceiveRTPArgs extends fm.Dynamic
{
    private RTPPacket _packet;
    private ICEMediaFormat _mediaFormat;
    private ICEMediaStream _mediaStream;
    private int _streamIndex;
    private int _mediaIndex;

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
