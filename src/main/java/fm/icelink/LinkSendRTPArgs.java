package fm.icelink;

/**
 * Arguments for an RTP packet a link is about to send.
 */
public class LinkSendRTPArgs extends LinkStreamArgs
{
    private RTPPacket _packet;
    private StreamFormat _streamFormat;

    public RTPPacket getPacket()
    {
        return _packet;
    }

    public void setPacket(RTPPacket value)
    {
        _packet = value;
    }

    public StreamFormat getStreamFormat()
    {
        return _streamFormat;
    }

    public void setStreamFormat(StreamFormat value)
    {
        _streamFormat = value;
    }
}
