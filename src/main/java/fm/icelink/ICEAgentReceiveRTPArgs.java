package fm.icelink;

/**
 * Arguments for an RTP packet received by an ICE agent, with its negotiated media format.
 */
class ICEAgentReceiveRTPArgs extends ICEAgentStreamArgs
{
    private RTPPacket _packet;
    private ICEMediaFormat _mediaFormat;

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
}
